/*
 * Shows paged help text from the HELP section of /txthelp.ini as a full-screen overlay. The
 * constructor loads every title and body once. open marks the screen visible with status flag 16,
 * registers it for events, saves the button icons and lays out the first page. handleEvent pages
 * or closes on key presses, and applyViewDef undoes what open set up. draw paints only while flag
 * 16 is set and never paginates, so prepareBody must rebuild bodyLines whenever page changes.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IniParser;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HelpScreen extends Sprite {

   public static boolean active = false;
   /**
    * Shared by every instance and built on the first draw, so the two side icons persist after the
    * screen closes.
    */
   private static Animator[] icons = new Animator[2];
   private int page;
   private int centerX;
   private int centerY;
   private int titleX;
   private int titleY;
   private int pageLabelX;
   private int pageLabelY;
   private String[] bodies = null;
   private String[] titles = null;
   /**
    * Holds the button icons in place when open ran; applyViewDef restores them on close.
    */
   private int[] savedState = new int[2];
   private short[] bodyLines = null;
   private int pageCountValue;

   public HelpScreen() {
      this.setStatusFlag(32, true);
      byte[] flags = new byte[]{(byte) 2};
      this.setData(flags);
      Hashtable sections = IniParser.readSection("/txthelp.ini", "HELP", "UTF-8");
      if (sections != null) {
         this.pageCountValue = sections.size();
         this.bodies = new String[this.pageCountValue];
         this.titles = new String[this.pageCountValue];
         Enumeration keys = sections.keys();

         int index = 0;
         // Pages follow the Hashtable's enumeration order, which need not match the numeric keys
         // in the file.
         while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            String[] entry = (String[]) sections.get(key);
            sections.remove(key);
            ++index;
            // Stops filling if more keys turn up than the size counted before the loop.
            if (index > this.pageCountValue) {
               return;
            }

            // A one-field entry gets a body but no title, leaving its titles slot null.
            if (entry.length > 1) {
               this.titles[index - 1] = entry[0];
               this.bodies[index - 1] = entry[1];
            } else {
               this.bodies[index - 1] = entry[0];
            }
         }
      }
   }

   private void prepareBody() {
      // Wraps the current body to the screen width less 160; draw uses these lines, so this must
      // rerun after every page change.
      this.bodyLines = MainGame.textRenderer.paginate(this.bodies[this.page], Display2.getScreenWidth() - 160);
   }

   public final void open() {
      this.setStatusFlag(16, true);
      Event.register(this);
      this.savedState = MainGame.getButtonIcons();
      MainGame.setButtons(-1, 2, true);
      active = true;
      this.centerX = Display2.getScreenWidth() >> 1;
      this.centerY = Display2.getScreenHeight() >> 1;
      this.titleX = Display2.getScreenWidth() >> 1;
      this.titleY = 15;
      this.pageLabelX = Display2.getScreenWidth() >> 1;
      this.pageLabelY = Display2.getScreenHeight() - 10;
      this.prepareBody();
   }

   @Override
   public final boolean handleEvent(Event event) {
      // Never changes, so every event is reported as handled, including types other than 2.
      boolean handled = true;
      int[] params = event.getParams();

      switch (event.getType()) {
         case 2:
            int key = params[1];
            // Acts only on key events whose first parameter is 1; key is a bit mask tested below.
            if (params[0] == 1) {
               // Bit 524288 closes the screen, and it is checked first, so it wins when other bits
               // are also set.
               if ((524288 & key) != 0) {
                  this.applyViewDef();
                  MainGame.needsRepaint = true;
               } else if ((key & 1032) != 0) {
                  // Paging back from the first page wraps to the last: with five pages, page 0
                  // goes to 4.
                  if (this.page > 0) {
                     --this.page;
                  } else {
                     this.page = this.pageCountValue - 1;
                  }

                  this.prepareBody();
                  MainGame.needsRepaint = true;
               } else if ((key & 4112) != 0) {
                  // Paging forward from the last page wraps to page 0.
                  if (this.page < this.pageCountValue - 1) {
                     ++this.page;
                  } else {
                     this.page = 0;
                  }

                  this.prepareBody();
                  MainGame.needsRepaint = true;
               }
            }
      }

      return handled;
   }

   public final void applyViewDef() {
      // Does nothing unless the screen is open, so a repeated close neither unregisters again nor
      // restores icons twice.
      if (this.hasStatus(16)) {
         this.page = 0;
         active = false;
         this.setStatusFlag(16, false);
         Event.unregister(this);
         MainGame.setButtonIcons(this.savedState);
      }
   }

   @Override
   public final void draw() {
      if (this.hasStatus(16)) {
         Display2.setColor(0);
         Display2.drawClippedRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
         MainGame.textRenderer.setPageIndex(0);
         String title = this.titles[this.page];
         MainGame.textRenderer.drawString(GameEngine.graphics2, title, this.titleX, this.titleY, 3);
         MainGame.textRenderer.drawPages(GameEngine.graphics2, this.bodies[this.page], this.bodyLines, this.centerX, this.centerY, 0, -1, 3);
         // Shows a one-based position, for example <2/5> on page index 1 of five.
         String pageLabel = "<" + (this.page + 1) + "/" + this.pageCountValue + ">";
         MainGame.textRenderer.drawString(GameEngine.graphics2, pageLabel, this.pageLabelX, this.pageLabelY, 3);
         // Icons are built once, using animations 20 and 21 of sprite 4, anchored 50 in from the
         // right and left edges at mid-height; later draws only advance and paint them.
         if (icons[0] == null) {
            icons[0] = Animator.obtain();
            icons[0].setData(SpriteCache.loadSprite(4));
            icons[0].setAnimation(20);
            icons[0].setAnchor(MainGame.getScreenWidth() - 50, MainGame.getScreenHeight() >> 1);
         }

         if (icons[0] != null) {
            icons[0].update(MainGame.frameDelta);
            icons[0].paint();
         }

         if (icons[1] == null) {
            icons[1] = Animator.obtain();
            icons[1].setData(SpriteCache.loadSprite(4));
            icons[1].setAnimation(21);
            icons[1].setAnchor(50, MainGame.getScreenHeight() >> 1);
         }

         if (icons[1] != null) {
            icons[1].update(MainGame.frameDelta);
            icons[1].paint();
         }

         // Clears the repaint request once a full frame has been drawn.
         MainGame.needsRepaint = false;
      }
   }
}
