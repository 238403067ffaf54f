/*
 * Keeps static state for an on-screen control layout and touch input. handleKey turns touch event
 * codes into notifications on the current ViewCanvas and sets its multi-touch flags; layout stores
 * that canvas, recomputes every control rectangle from the screen size and the sizing fields, and
 * resets the key state. All fields are static, so each layout call replaces the geometry for every
 * caller, and handleKey does nothing while screen is null.
 */
package com.dorverel.engine;

public final class ButtonLayout {
   private static int panelTop;
   private static int iconWidth;
   private static int iconHeight;
   private static int leftPadX;
   private static int leftPadY;
   private static int leftBtnX;
   private static int leftBtnY;
   private static int rightIconX;
   private static int rightIconY;
   private static int rightPadX;
   private static int rightPadY;
   private static int rightBtnX;
   private static int rightBtnY;
   private static int dpadWidth;
   private static int dpadHeight;
   private static int labelWidth;
   private static int labelHeight;
   private static int dpadX;
   private static int dpadY;
   private static int keyWidth;
   private static int keyHeight;
   private static int keyGapX;
   private static int keyGapY;
   /**
    * Index 0 is the dpad label and 1 to 7 the seven keys; layout writes all eight entries, so the
    * static block has to allocate them first.
    */
   private static int[] labelX;
   private static int[] labelY;
   private static int[] rectTop;
   /**
    * Receives handleKey's notifications; layout replaces it when given a different canvas.
    */
   public static javax.microedition.canvas.ViewCanvas screen;
   private static int[] rectBottom;
   private static int[] rectLeft;
   private static int[] rectRight;
   private static int[] rectLeftPad;
   private static int[] rectRightPad;
   private static int[] rectDpad;
   private static int[] rectKey1;
   private static int[] rectKey2;
   private static int[] rectKey3;
   private static int[] rectKey4;
   private static int[] rectKey5;
   private static int[] rectKey6;
   private static int[] rectKey7;
   private static int screenWidth;
   private static int screenHeight;
   private static boolean initialized;
   private static int lastKey;
   private static float scaleX;
   private static float scaleY;
   private static float scaleZ;
   private static int bodyWidth;
   private static int bodyHeight;
   private static int buttonWidth;
   private static int buttonHeight;
   private static int marginX;
   private static int marginY;
   private static int marginLeft;
   private static final String[] padImages;
   private static final String[] arrowImages;
   private static final String[] skillImages;
   private static final int[] keyStates;
   private static int[][] pressTimes;
   private static int[][] releaseTimes;
   private static int pressCount;
   private static int holdCount;
   private static int tapCount;
   private static int pressedKey;
   private static int heldKey;
   private static int releasedKey;
   private static int[] keyPressed;

   public static void setScale(float scaleX, float scaleY, float scaleZ) {
      ButtonLayout.scaleX = scaleX;
      ButtonLayout.scaleY = scaleY;
      ButtonLayout.scaleZ = scaleZ;
   }

   // Forwards a touch event code with its position to the screen
   public static void handleKey(int keyCode, float x, float y) {
      if (screen != null) {
         // Coordinates are truncated to int, and codes not listed here are ignored.
         switch(keyCode) {
         case 0:
            screen.notifyPrimary((int)x,(int)y);
            break;
         case 1:
            screen.notifyTertiary((int)x,(int)y);
            javax.microedition.canvas.ViewCanvas.clearTouches();
            break;
         case 2:
            screen.notifySecondary((int)x,(int)y);
            break;
         // Codes 5 and 261 act alike; 6 and 262 differ only in the touch slot they clear.
         case 5:
            screen.notifyPrimary((int)x,(int)y);
            javax.microedition.canvas.ViewCanvas.multiTouch = true;
            break;
         case 6:
            screen.notifyTertiary((int)x,(int)y);
            javax.microedition.canvas.ViewCanvas.multiTouch = false;
            javax.microedition.canvas.ViewCanvas.clearTouch(0);
            break;
         case 261:
            screen.notifyPrimary((int)x,(int)y);
            javax.microedition.canvas.ViewCanvas.multiTouch = true;
            break;
         case 262:
            screen.notifyTertiary((int)x,(int)y);
            javax.microedition.canvas.ViewCanvas.multiTouch = false;
            javax.microedition.canvas.ViewCanvas.clearTouch(1);
         }
      }

   }

   public static void layout(javax.microedition.canvas.ViewCanvas va, int w, int h) {
      if (screen == null || screen != va) {
         screen = va;
      }

      screenWidth = w;
      screenHeight = h;
      buttonWidth = 55;
      buttonHeight = 55;
      marginY = 15;
      marginX = 15;
      marginLeft = marginX;
      // The panel's bottom edge sits marginY above the bottom of the screen.
      panelTop = screenHeight - bodyHeight - marginY;
      leftPadX = 1;
      leftPadY = 1;
      leftBtnX = leftPadX;
      leftBtnY = leftPadY;
      rightIconX = iconWidth;
      rightIconY = iconHeight;
      rightPadX = 1;
      rightPadY = 1;
      // The right button sits against the right screen edge, one pixel in.
      rightBtnX = screenWidth - rightIconX - rightPadX;
      rightBtnY = leftBtnY;
      // Gaps are an eighth of a key, e.g. 5 for a 40-pixel key.
      keyGapX = keyWidth >> 3;
      keyGapY = keyHeight >> 3;
      // Keys 1 and 2 share a row three key heights above the bottom, with 2 touching 1 on its
      // left; key 3 is one row lower, shifted left by three quarters of a key; key 4 is below it
      // and keys 5 to 7 follow leftward with a gap. For a 480x320 screen and 40-pixel keys: 1 at
      // (435,200), 2 at (395,200), 3 at (365,240), 4 at (365,280), 5 at (320,280), 6 at (275,280),
      // 7 at (230,280).
      labelX[1] = screenWidth - keyWidth - keyGapX;
      labelY[1] = screenHeight - keyHeight * 3;
      labelX[2] = labelX[1] - keyWidth;
      labelY[2] = labelY[1];
      labelX[3] = labelX[2] - keyWidth + (keyWidth >> 2);
      labelY[3] = labelY[2] + keyHeight;
      labelX[4] = labelX[3];
      labelY[4] = labelY[3] + keyHeight;
      labelX[5] = labelX[4] - keyWidth - keyGapX;
      labelY[5] = labelY[4];
      labelX[6] = labelX[5] - keyWidth - keyGapX;
      labelY[6] = labelY[4];
      labelX[7] = labelX[6] - keyWidth - keyGapX;
      labelY[7] = labelY[4];
      // The shift binds after the subtractions, so the whole leftover is halved, centring the dpad
      // in the width right of key 3 and in the height below key 3's top.
      dpadX = labelX[3] + keyWidth + (screenWidth - labelX[3] - keyWidth - dpadWidth >> 1);
      dpadY = labelY[3] + (screenHeight - labelY[3] - dpadHeight >> 1);
      // Centres label 0 inside the dpad.
      labelX[0] = dpadX + (dpadWidth - labelWidth >> 1);
      labelY[0] = dpadY + (dpadHeight - labelHeight >> 1);
      // Each rectangle is {x, y, width, height}; the four 55-pixel direction buttons sit on the
      // top, bottom, left and right edges of the bodyWidth by bodyHeight box at (marginLeft,
      // panelTop), centred along the other axis.
      rectTop = new int[]{marginLeft + (bodyWidth - buttonWidth >> 1),panelTop,buttonWidth,buttonHeight};
      rectBottom = new int[]{marginLeft + (bodyWidth - buttonWidth >> 1),panelTop + bodyHeight - buttonHeight,buttonWidth,buttonHeight};
      rectLeft = new int[]{marginLeft,panelTop + (bodyHeight - buttonHeight >> 1),buttonWidth,buttonHeight};
      rectRight = new int[]{marginLeft + bodyWidth - buttonWidth,panelTop + (bodyHeight - buttonHeight >> 1),buttonWidth,buttonHeight};
      rectLeftPad = new int[]{leftBtnX,leftBtnY,iconWidth,iconHeight};
      // Width and height come from rightIconX and rightIconY, which layout set to iconWidth and
      // iconHeight.
      rectRightPad = new int[]{rightBtnX,rightBtnY,rightIconX,rightIconY};
      rectDpad = new int[]{dpadX,dpadY,dpadWidth,dpadHeight};
      rectKey1 = new int[]{labelX[1],labelY[1],keyWidth,keyHeight};
      rectKey2 = new int[]{labelX[2],labelY[2],keyWidth,keyHeight};
      rectKey3 = new int[]{labelX[3],labelY[3],keyWidth,keyHeight};
      rectKey4 = new int[]{labelX[4],labelY[4],keyWidth,keyHeight};
      rectKey5 = new int[]{labelX[5],labelY[5],keyWidth,keyHeight};
      rectKey6 = new int[]{labelX[6],labelY[6],keyWidth,keyHeight};
      rectKey7 = new int[]{labelX[7],labelY[7],keyWidth,keyHeight};
      // The key state ends with pressedKey and all eight keyPressed entries at -1, and heldKey and
      // releasedKey at 0.
      pressedKey = 0;

      for(int i = 0; i < 8; ++i) {
         keyPressed[i] = 0;
      }

      releasedKey = heldKey = 0;
      pressedKey = -1;
      keyPressed[0] = -1;
      keyPressed[1] = -1;
      keyPressed[2] = -1;
      keyPressed[3] = -1;
      keyPressed[4] = -1;
      keyPressed[5] = -1;
      keyPressed[6] = -1;
      keyPressed[7] = -1;
   }

   static {
      // Press and release time tables get 20 rows of 5 entries each, and keyStates one entry for
      // each of the seven keys.
      initialized = false;
      lastKey = -1;
      padImages = new String[]{"pnormal.png","pup.png","pdown.png","pleft.png","pright.png"};
      arrowImages = new String[]{"sleft.png","sleft_down.png","sright.png","sright_down.png"};
      skillImages = new String[]{"skill_frame_normal.png","skill_frame_down.png","skill_fire_frame_normal.png","skill_fire_frame_down.png","skill_fire.png","skill_one.png","skill_three.png","skill_seven.png","skill_nine.png","skill_zero.png","skill_star.png","skill_pound.png"};
      keyStates = new int[7];
      pressTimes = new int[20][5];
      releaseTimes = new int[20][5];
      pressCount = 0;
      holdCount = 0;
      tapCount = 0;
      pressedKey = -1;
      heldKey = -1;
      releasedKey = -1;
      keyPressed = new int[8];
      labelX = new int[8];
      labelY = new int[8];
   }
}
