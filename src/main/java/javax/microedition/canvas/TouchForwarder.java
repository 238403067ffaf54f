/*
 * Touch listener that passes each event to the static MIDlet.gestureDetector and returns whether
 * it consumed the event.
 */
package javax.microedition.canvas;

import android.view.MotionEvent;
import android.view.View;

import javax.microedition.midlet.MIDlet;

final class TouchForwarder implements View.OnTouchListener
{
  private GestureSetupTask owner;

  TouchForwarder(GestureSetupTask gestureSetupTask)
  {
    this.owner=gestureSetupTask;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent me)
  {
      // The detector is read at touch time, so the one most recently installed handles the event.
      boolean result1=MIDlet.gestureDetector.onTouchEvent(me);
    return result1;
  }
}
