/*
 * Runs on the UI thread to show Display2.current's view, record it on the MIDlet, and install a
 * gesture detector that uses it as listener plus a touch forwarder.
 */
package javax.microedition.canvas;

import android.view.GestureDetector;

import javax.microedition.midlet.MIDlet;

final class GestureSetupTask implements Runnable
{
  private Display2 owner;

  GestureSetupTask(Display2 display2)
  {
    this.owner=display2;
  }

  @Override
  public final void run()
  {
    owner.midlet.setContentView(Display2.current.view);
    owner.midlet.currentDisplayable=Display2.current;
    MIDlet.gestureDetector=new GestureDetector(owner.midlet.currentDisplayable);
    MIDlet.touchForwarder=new TouchForwarder(this);
  }
}
