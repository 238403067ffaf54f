/*
 * Base screen object that owns a DisplayView and supplies the callbacks that view and the gesture
 * detector invoke. The gesture, touch and focus hooks do nothing or report unhandled until a
 * subclass overrides them.
 */
package javax.microedition.canvas;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dorverel.app.ResourceLoader;

import java.util.ArrayList;

public class Displayable implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{
	protected DisplayView view;
	public ArrayList items = new ArrayList();
	public Callback menu;
	
	/**
	 * The view is built at once, so ResourceLoader.getContext() must return a context before any
	 * Displayable exists.
	 */
	public Displayable(){
		view= new DisplayView(ResourceLoader.getContext(), this);
	}
	
	protected void paint(Canvas c){
		
	}
	
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	public boolean handleTouch(MotionEvent me)
	{
		return false;
	}
	
	/**
	 * View.post and postInvalidate may be called from any thread; the runnable and the redraw then
	 * run on the UI thread.
	 */
	public final void post(java.lang.Runnable r)
	{
		view.post(r);
	}
	
	public final void invalidate()
	{
		view.postInvalidate();
	}
	
	public void onFocusChanged(boolean flag)
	{
	}
	
	public void onResize(int p1, int p2)
	{
		
	}

}
