/*
 * Shows a full-screen page of about text read once from /txtabout.ini. The constructor loads the
 * text; open() registers the page for events, saves the soft-key icons and wraps the text for the
 * current screen. While status 16 is set, draw() paints a black background, the title and the
 * wrapped pages. handleEvent calls close() on a type 2 event with bit 0x80000 set in its second
 * parameter, and close() restores the saved icons and unregisters the page.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.GameEngine;

public final class AboutScreen extends Sprite
{
  /**
   * Static, so code outside the page can test whether it is open; set in open() and cleared in
   * close().
   */
  public static boolean visible = false;
  /**
   * Filled by open() with the current soft-key icons and handed back by close(); the initial
   * two-slot array is replaced before it is read.
   */
  private int[] previousState = new int[2];
  /**
   * textWidth and textHeight are used as the x and y anchor of the text pages, not as sizes: on a
   * 480 by 320 screen both title and text sit at x 240, the text at y 160.
   */
  private int textHeight, textWidth, titleX, titleY;

  /**
   * about text stream
   */
  private String aboutText = "";

  /**
   * Break table from paginate() for aboutText, null until open() has run; draw() only reads it
   * after open() has set status 16.
   */
  private short[] textChars = null;

  public AboutScreen()
  {
    setStatusFlag(32, true);
    setData(new byte []
         { 2 });

    // A missing file or any exception leaves aboutText empty, so construction always completes and
    // the page shows only the title.
    try
    {
      byte[] data = DrawUtil.loadBytes(
        "/txtabout.ini");

      if (data != null)
        aboutText = new String(data, "UTF-8");
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Opens the page (title menu command 102), as HelpScreen opens: keys to this page, the soft keys
   * saved for the close, the text wrapped 80 px in from each side.
   */
  public final void open()
  {
    setStatusFlag(16, true);
    Event.register(this);
    previousState = MainGame.getButtonIcons();
    MainGame.setButtons(-1, 2, true);
    visible = true;
    titleX = textWidth = Display2.getScreenWidth() >> 1;
    titleY = 15;
    textHeight = Display2.getScreenHeight() >> 1;
    textChars = MainGame.textRenderer.paginate(aboutText, Display2.getScreenWidth() - 160);
  }

  public final void close()
  {
    // The guard makes a repeated close() do nothing, so the icons are not restored twice and
    // unregister is not repeated.
    if (hasStatus(16))
    {
      setStatusFlag(16, false);
      Event.unregister(this);

      MainGame.setButtonIcons(previousState);
      MainGame.needsRepaint = true;
      visible = false;
    }
  }

  @Override
  public final boolean handleEvent(Event ev)
  {
    int data[] = ev.getParams();
    switch (ev.getType())
    {
      // Only type 2 events are acted on, yet every event type returns true.
      case 2:

        if((data[1] & 0x80000)!=0)
        {
           close();
        }

        break;
    }
    return true;
  }

  @Override
  public final void draw()
  {
    if (!hasStatus(16))
      return;

    Display2.setColor(0);
    Display2.drawClippedRect(0, 0, Display2.getScreenWidth(),
                            Display2.getScreenHeight());
    MainGame.textRenderer.setPageIndex(0);
    MainGame.textRenderer.drawString(GameEngine.graphics2, "关于", titleX, titleY,
                                   3);
    MainGame.textRenderer.drawPages(GameEngine.graphics2, aboutText,
      textChars, textWidth, textHeight, 0, -1,
      3);

    MainGame.needsRepaint = false;
  }

}
