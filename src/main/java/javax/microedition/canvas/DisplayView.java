/*
 * Android View that hands its drawing, touch events and focus changes to the Displayable it was
 * built for. The static hideNotify pauses a given ViewCanvas, or logs a warning in debug mode when
 * it is null.
 */
package javax.microedition.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dorverel.app.ResourceLoader;

public final class 
	DisplayView extends View 
{

  private Displayable displayable;
    
  public DisplayView(Context context, Displayable displayable)
  {
    super(context);
    this.displayable=displayable;
  }
  
  @Override
  protected final void onDraw(Canvas c)
  {
    displayable.paint(c);
  }
  
  @Override
  public final boolean onTouchEvent(final MotionEvent me)
  {
    return displayable.handleTouch(me);
  }

  public static void hideNotify(ViewCanvas canvas)
  {
	  if (canvas!=null) canvas.onPause();
	  else
	  {
		  if(ResourceLoader.debugLog)
			  Log.w("AndroidView","Trying to do hideNotify without canvas");
	  }
  }
  
  @Override
  public final void onWindowFocusChanged(boolean flag)
  {
    displayable.onFocusChanged(flag);
  }
  
}
