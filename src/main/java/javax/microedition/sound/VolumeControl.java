/*
 * Steps the music stream volume one notch at a time towards 60% of its maximum and returns the
 * level it reaches. The AudioManager arrives as a plain service object and is cast in the
 * constructor.
 */
package javax.microedition.sound;

import android.media.AudioManager;

import javax.microedition.sound.control.LevelControl;
import javax.microedition.midlet.MIDlet;

final class VolumeControl implements LevelControl {

	private AudioManager audioManager;
	
	public VolumeControl(final Object service) {
		this.audioManager = (AudioManager)service;
	}
	
	private int readStreamVolume() {
		return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public final int getVolume() {
      int mobileVolume = readStreamVolume();
      
      //target volume is 60% of the max volume
      final int desiredVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100);
      
      if (desiredVolume < mobileVolume) {
         while (desiredVolume < mobileVolume) {
            // Decrease the volume
            if (!MIDlet.volumeLocked)
            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER, 0);
            // Stops once a step leaves the level unchanged, as at the stream's limit, so the loop
            // cannot run forever.
            if (mobileVolume == readStreamVolume())
                break;
            else
                mobileVolume = readStreamVolume();
         
         }
      }
      else if (desiredVolume > mobileVolume) {
         while (desiredVolume > mobileVolume) {
            // Increase the volume
            if (!MIDlet.volumeLocked)
            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE, 0);
            if (mobileVolume == readStreamVolume())
                break;
            else
                mobileVolume = readStreamVolume();
         }
      }
      
      return mobileVolume;
	}
	
}
