/*
 * Plays sounds by id from 0 to 30, creating each player from its file in SoundFileNames on first
 * request and caching it in players for later calls. stop only pauses, so a cached player can be
 * started again. Ids out of range, ids with no file, or players that fail to load are skipped.
 */
package com.dorverel.app;

import java.io.InputStream;

import com.dorverel.engine.GameEngine;

import javax.microedition.sound.PlayerFactory;

final class SoundPlayer {
   /**
     * 播放器数组
     */
    private static javax.microedition.sound.SoundPlayer players[] = null; 
    /**
     * 停止所有的声音
     */  
public static  void stopAll ()
    {
        for (int i = 0; i < 31; i++)
        {
            stop (i);
        }
    }
/**
 * 停止对应的声音
 * @param id
 */
    public static void stop (int id)
    {
         if (id < 0 || id >= 31)
            return;
        if (players == null || players[id] == null)
            return;
        javax.microedition.sound.SoundPlayer player = players[id];
        try
        {
            // Pausing keeps the player loaded, so playSound restarts it without reloading the
            // file.
            player.pause ();
        } catch (Exception _ex)
        {
               _ex.printStackTrace ();
        }
    }
    
  /**
   * 加载并播放声音
   * @param id
   * @param times
   */  
    public static void playSound (int id, int times)
    {
      if(!soundEnabled)
            return;
        if (id < 0 || id >= 31)
            return;
        if (players == null || players[id] == null)
        {
            if (players == null)
                players = new javax.microedition.sound.SoundPlayer[31];
            if (id >= 0 && id < 31 && players[id] == null
                    && SoundFileNames.soundFiles[id] != null)
            {

                javax.microedition.sound.SoundPlayer play = null;
                try
                {
                    InputStream inputstream = GameEngine.openResource ("/"
                            + SoundFileNames.soundFiles[id]);
                    play = PlayerFactory.createPlayer (inputstream);
                    play.prefetch ();
                    // The loop count from creation is replaced by times before every start.
                    play.setLooping (-1);
                    inputstream.close ();
                } catch (Exception _ex)
                {
                    _ex.printStackTrace ();
                }
                // A failed load stores null, so a later call for the same id tries again.
                players[id] = play;
            }
        }
 
        if (players[id] == null)
            return;
        // 400 is Player.STARTED. A playing sound is left running, since setLooping is not
        // allowed on a started player.
        if (players[id].getState () != 400)
            try
            {
            	 players[id].setLooping (times);
            	 players[id].start ();
            } catch (Exception _ex)
            {
                _ex.printStackTrace ();
            }
    }
    /**
     * Read first by playSound; while it is false nothing is loaded or played.
     */
    private static boolean soundEnabled = true;


}
