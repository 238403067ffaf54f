/*
 * Keeps one Display2 and the shown displayable as static state. setCurrent records the displayable
 * and posts a GestureSetupTask to the UI thread to show its view. callSerially queues runnables on
 * the current view, or parks one until initialized is set.
 */
package javax.microedition.canvas;

import android.util.Log;

import com.dorverel.app.ResourceLoader;

import javax.microedition.midlet.MIDlet;

public final class Display2
{
  static Displayable current = null;
  public static boolean  initialized = false;
  MIDlet midlet;
  private static Display2 instance = null;
  public static Runnable pendingRunnable = null;
  
  public static Displayable getCurrent()
  {
    return current;
  }
  
  public static Display2 getInstance(MIDlet midlet2)
  {
    // Created once, but each call rebinds the MIDlet, so setCurrent uses the last caller's MIDlet.
    if(instance==null)
      instance=new Display2();
    instance.midlet=midlet2;
    return instance;
  }
  
  public static void callSerially(Runnable runnable)
  {
	  // Before initialization only one runnable is parked; a later call replaces it.
	  if (initialized) {
		  if(current!=null) {
			  current.post(runnable);	   
	       } else {
	    	  Log.e("Display","Error! Calling callserially before setCurrent or with current displayable=null");
	      }
	  } else Display2.pendingRunnable = runnable;
  }
  
  public final void setCurrent(Displayable displayable2)
  {
    Displayable oldCurrent=current;
    // A null argument keeps the current displayable, but still closes the options menu if one was
    // showing.
    if(displayable2!=null)
    {
    	current=displayable2;
		this.midlet.runOnUiThread(new GestureSetupTask(this));
    }
    if(oldCurrent != null)
    {
      MIDlet midlet3=(MIDlet)ResourceLoader.getContext();
      midlet3.closeOptionsMenu();
    }
  }
}
