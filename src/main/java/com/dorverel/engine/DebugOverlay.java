/*
 * Provides a developer overlay driven by key sequences and by frame timing. Each key passed to
 * feedCheatKey advances a match cursor in every cheatCodes row. A completed row flips an overlay
 * flag, pages through the timers, resets them, calls into MainGame, or forwards its id to the
 * registered Filter and shows a message. startTimer and stopTimer record named timings only while
 * the stats view is on, and drawOverlay paints the message, an FPS and memory bar, or one page of
 * timer rows. init must run before timers or paging are used, since it creates the shared vectors
 * and table.
 */
package com.dorverel.engine;

import com.dorverel.app.MainGame;
import com.dorverel.app.zGlobal;
import java.util.Hashtable;
import java.util.Vector;

public final class DebugOverlay {
    /**
     * Flipped each time sequence 25 completes.
     */
    public static boolean cheatToggle;
   /**
    * Maps each timer name to its Integer position in timerStats and timerNames; getTimerIndex
    * grows all three together, so a name has the same position in each.
    */
   private static Hashtable timers;
   /**
    * One long[5] per timer: [0] summed counts, [1] last start time, [2] last stop time, [3] summed
    * elapsed milliseconds, [4] largest [3] seen while the stats view was drawn.
    */
   private static Vector timerStats;
   private static Vector timerNames;
   private static javax.microedition.canvas.PaintSetup font;
   private static Filter cheatListener;
   /**
    * Page p of timer rows shows rows p*pageSize up to p*pageSize+pageSize-1.
    */
   private static int pageIndex = 0;
   private static int pageSize = 10;
   private static boolean showStats = false;
   private static boolean showFps = false;
   /**
    * Each row is {sequence id, match cursor, keys...}. Element 1 points at the next key to match
    * and starts at 2, so a row with six keys completes when the cursor reaches 8, the row length.
    * The cursors are changed in place, so this array also holds the matching state.
    */
   private static final int[][] cheatCodes = new int[][]{
      {1, 2, 65536, 131072, 128, 128, 64, 131072},
      {2, 2, 65536, 131072, 8192, 8192, 64, 131072},
      {3, 2, 65536, 131072, 64, 64, 64, 131072},
      {4, 2, 65536, 131072, 65536, 65536, 64, 131072},
      {5, 2, 65536, 131072, 32768, 8192, 512, 128, 131072},
      {6, 2, 65536, 131072, 65536, 131072, 128, 32768, 131072},
      {7, 2, 65536, 131072, 65536, 65536, 128, 131072},
      {10, 2, 256, 256, 16384, 16384, 1024, 1024, 4096},
      {11, 2, 256, 256, 16384, 16384, 1024, 1024, 1024},
      {12, 2, 1024, 1024, 4096, 4096, 256, 256, 16384},
      {13, 2, 1024, 1024, 4096, 4096, 256, 256, 256},
      {25, 2, 65536, 131072, 512, 32768, 128, 32768, 131072},
      {26, 2, 65536, 131072, 512, 32768, 256, 32768, 131072},
      {27, 2, 65536, 131072, 512, 32768, 512, 32768, 131072},
      {28, 2, 65536, 131072, 512, 32768, 1024, 32768, 131072},
      {29, 2, 65536, 131072, 512, 32768, 2048, 32768, 131072}
   };
   /**
    * Text shown mid-screen after a forwarded sequence; drawOverlay clears it once
    * cheatMessageTimer has gathered 1000 from frameDelta.
    */
   private static String cheatMessage = null;
   private static int cheatMessageTimer = 0;

   /**
    * Creates the timer stores; calling it again discards every recorded timer.
    */
   public static final void init() {
      timerStats = new Vector(50, 1);
      timerNames = new Vector(50, 1);
      timers = new Hashtable(50);
      pageSize = 10;
   }

   /**
    * Checks key against every row on its own, from the last row to the first, so one key can
    * advance several cursors. A non-matching key sends that row's cursor back to 2. A row whose
    * cursor reaches its length fires once and is rearmed, so the same sequence can be entered
    * again.
    */
   public static void feedCheatKey(int key) {
      int i = cheatCodes.length - 1;

      while (true) {
         if (i >= 0) {
            int idx = cheatCodes[i][1];
            if (idx < cheatCodes[i].length) {
               if (cheatCodes[i][idx] != key) {
                  cheatCodes[i][1] = 2;
               } else {
                  cheatCodes[i][1]++;
               }
            }

            // Only true right after the row's last key matched, because a fired row is put back to
            // cursor 2.
            if (cheatCodes[i][1] >= cheatCodes[i].length) {
               int cheat = cheatCodes[i][0];
               switch (cheat) {
                  case 1:
                     pageIndex--;
                     if (pageIndex < 0) {
                        // Wraps to page (size - 1)/pageSize, the last page. For example, 25 timers with pageSize 10
                        // give page 2, which holds rows 20-24.
                        pageIndex = (timerNames.size() - 1) / pageSize;
                     }
                     break;
                  case 2:
                     pageIndex++;
                     // Wraps to the first page once the new page would start past the last timer;
                     // e.g. 25 timers with pageSize 10: page 3 starts at 30 >= 25, so it becomes
                     // page 0.
                     if (pageIndex * pageSize >= timerNames.size()) {
                        pageIndex = 0;
                     }
                     break;
                  case 3:
                     resetTimers(true);
                     break;
                  case 4:
                     showStats = !showStats;
                     break;
                  case 5:
                  	MainGame.setHudVisible( true );
                     break;
                  case 6:
                     MainGame.toggleEmulatorCheck();
                     break;

                  case 7:
                     showFps = !showFps;
                     break;
                  case 25:
                     cheatToggle = !cheatToggle;
                     break;
                  // Ids with no case here (10 to 13 and 26 to 29) go to the handler; with no
                  // handler set nothing happens and no message appears.
                  default: {
                     if (cheatListener != null) {
                        cheatListener.accept(cheat);
                        cheatMessage = "Cheat [" + cheat + "] Enabled!";
                        // Restarts the countdown so a repeated sequence shows its message for a
                        // full period.
                        cheatMessageTimer = 0;
                     }
                     break;
                  }
               }

               cheatCodes[i][1] = 2;
            }

            i--;
         } else {
            return;
         }
      }
   }

   /**
    * Sets the receiver for forwarded sequence ids; null turns forwarding off.
    */
   public static final void setCheatHandler(Filter cf) {
      cheatListener = cf;
   }

   /**
    * Records the start time only while the stats view is on; the first call for a name also
    * registers it.
    */
   public static final void startTimer(String name) {
      if (showStats) {
         long time = System.currentTimeMillis();
         int index = getTimerIndex(name);
         long[] stats = (long[])timerStats.elementAt(index);
         stats[1] = time;
      }

   }

   /**
    * Adds the time since the matching startTimer to stats[3] and count to stats[0]; e.g. start at
    * 1000, stop at 1016, count 3 adds 16 and 3.
    */
   public static final void stopTimer(String name, int count) {
      if (showStats) {
         long time = System.currentTimeMillis();
         int index = getTimerIndex(name);
         long[] stats = (long[])timerStats.elementAt(index);
         stats[2] = time;
         stats[3] += stats[2] - stats[1];
         stats[0] += (long)count;
      }

   }

   /**
    * Paints any pending message first, then either the FPS bar or the stats page, the FPS bar
    * winning when both are on. screenWidth sizes the bars, while the message is centred using
    * GameEngine's screen size.
    */
   public static final void drawOverlay(javax.microedition.canvas.CanvasGraphics g, int screenWidth) {
      if (cheatMessage != null) {
         g.setColor(255);
         g.drawString(cheatMessage, GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 65);
         // Counts in real frame time: at a frameDelta of 50 the message lasts 20 frames.
         cheatMessageTimer += GameEngine.frameDelta;
         if (cheatMessageTimer >= 1000) {
            cheatMessage = null;
            cheatMessageTimer = 0;
         }
      }

      if (showFps) {
         if (font == null) {
            font = javax.microedition.canvas.PaintSetup.getDefault();
         }

         g.setPaintSetup(font);
         g.setColor(16777215);
         g.fillRect(0, 0, screenWidth, 12);
         g.setColor(0);
         // Guards the division; e.g. a deltaTime of 40 ms shows FPS:25. The memory figures are
         // bytes shifted right by 10, that is kilobytes.
         if (GameEngine.deltaTime != 0L) {
            g.drawString("FPS:" + 1000L / GameEngine.deltaTime + " TotalM:" + (Runtime.getRuntime().totalMemory() >> 10) + " FreeM:" + (Runtime.getRuntime().freeMemory() >> 10), 0, -3, 0);
         }
      } else if (showStats) {
         int startIdx = pageSize * pageIndex;
         if (font == null) {
            font = javax.microedition.canvas.PaintSetup.getDefault();
         }

         g.setPaintSetup(font);
         g.setColor(16777215);
         // Covers a header row plus pageSize rows of 12 pixels, e.g. 132 pixels for 10 rows.
         g.fillRect(0, 0, screenWidth, (pageSize + 1) * 12);
         g.setColor(0);
         if (GameEngine.frameDelta != 0 && 0L != GameEngine.deltaTime) {
            g.drawString(1000L / GameEngine.deltaTime + " " + 1000 / GameEngine.frameDelta + " " + "*#0#,*7,*9" + " t:" + (Runtime.getRuntime().totalMemory() >> 10) + " f:" + (Runtime.getRuntime().freeMemory() >> 10), 0, -3, 0);
         }

         int size = timerStats.size();

         long[] stats;
         // keep the largest total seen per timer
         for (int i = timerStats.size() - 1; i >= 0; --i) {
            stats = (long[])timerStats.elementAt(i);
            long max = stats[4];
            long total = stats[3];
            if (total > max) {
               stats[4] = total;
            }
         }

         int row = 0;

         for (int line = 1; row < pageSize; ++line) {
            int index = row + startIdx;
            if (index >= size) {
               break;
            }

            stats = (long[])timerStats.elementAt(index);
            String s = (String)timerNames.elementAt(index);
            g.drawString(new StringBuffer().append(s).append(" ").append(stats[0]).append(" ").append(stats[3]).append(" ").append(stats[4]).toString(), 0, line * 12 + 0 - 3, 20);
            ++row;
         }

      }
   }

   /**
    * Clears the counts, times and totals of each registered timer; resetMax also clears the
    * largest total. timers.size() equals timerStats.size() because getTimerIndex grows both
    * together.
    */
   public static final void resetTimers(boolean resetMax) {
      int i = timers.size() - 1;

      while (true) {
         if (i >= 0) {
            long[] stats = (long[])timerStats.elementAt(i);

            int idx;
            for(int j = 0; j <= 3; ++j) {
               idx = j;
               stats[idx] = 0L;
            }

            if (resetMax) {
               idx = 4;
               stats[idx] = 0L;
            }

            --i;
            continue;
         }

         return;
      }
   }

   /**
    * Returns the slot for name. A new name gets a zeroed long[5] and is appended, so its index is
    * the size of timerStats before the append.
    */
   private static int getTimerIndex(String name) {
      Integer i = (Integer)timers.get(name);
      if (i == null) {
         long[] timer = new long[5];
         int idx = timerStats.size();
         timerStats.addElement(timer);
         timerNames.addElement(name);
         timers.put(name, new Integer(idx));
         return idx;
      } else {
         return i;
      }
   }
}
