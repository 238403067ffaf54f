/*
 * Base screen class that renders the game either straight into the Android canvas or into a
 * shared, fixed-size offscreen buffer that is then scaled onto the display. The constructor reads
 * the buffer size by reflection and the display size from the window manager, then derives the
 * scale factors. Every touch and gesture handler divides raw screen coordinates by those factors,
 * so the game sees buffer coordinates. Gesture callbacks only record an event id and position in
 * static fields, which commitEvent moves into the last-event fields. handleTouch tracks up to two
 * pointers and forwards to ButtonLayout. Subclasses supply render and may override the empty key,
 * button and lifecycle hooks that the final dispatch and notify methods call.
 */
package javax.microedition.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.dorverel.app.DirectionPad;
import com.dorverel.app.MainGame;
import com.dorverel.app.ResourceLoader;
import com.dorverel.engine.ButtonLayout;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

public abstract class ViewCanvas extends Displayable {
	public static boolean multiTouch=false;
	/**
	 * Slots hold buffer coordinates of the first two pointers; -1 marks an empty slot.
	 */
	public static int[] touchXs=new int[2];
	public static int[] touchYs=new int[2];
	public static void clearTouch(int n){
		touchXs[n]=-1;
		touchYs[n]=-1;
	}
	
	 private boolean windowFocused;
	  private int designWidth=640,designHeight=360;
	  /**
	   * These are static and shared by every instance. If the display can't be read, the screen
	   * size keeps its earlier value, which is zero on first construction.
	   */
	  private static int canvasWidth,canvasHeight,screenWidth,screenHeight;
	  private static boolean showDebug=false;
	  private static boolean showTrial=false;
	  private static boolean trialBlink=false;
	  private static boolean trialBlue=true;
	  private static boolean useBuffer=true;
	  private static OffscreenBuffer buffer;

	  private static float touchX=-1, touchY=-1;
	  private static int debugColorMode=-1;
	  /**
	   * The 1.5 defaults apply until a constructor creates a buffer and replaces them.
	   */
	  private static float scaleX=1.5f,scaleY=1.5f;
	  private static boolean scaled=false;

	  private static int offsetX=0,offsetY=0;

	  private CanvasGraphics graphics;
	  /**
	   * Event ids set by the gesture handlers are: 0 tap up, 1 double tap, 2 long press, 3 up
	   * fling, 4 down fling, 5 left fling, 6 right fling, 7 down, 8 show press and 9 scroll. -1
	   * means no event.
	   */
	  private static int pendingEvent=-1, pendingX=-1, pendingY=-1;
	  private static int lastEvent=-1, lastX=-1, lastY=-1;
	  
	  private static int pointerIndex=0;
	  private static boolean[] pointerFlags=new boolean[2];
	  private static boolean[] lastPointerFlags=new boolean[2];
	  
	private android.graphics.Canvas drawCanvas;
	  
	  /**
	   * The int casts truncate, so 99.8 is stored as 99.
	   */
	  private static void setPendingEvent(int id,float x,float y){
		  ViewCanvas.pendingEvent=id;
		  pendingX=(int)x;
		  pendingY=(int)y;
	  }
	  
	  public static void sleepFrame(){
		  try{
			  Thread.sleep(15);
		  }catch(Exception e){
			  
		  }
	  }
	  
	  /**
	   * The last position is kept when no pending position exists, but lastEvent still becomes -1.
	   * For example, a commit after a tap at (10,20) followed by a commit with nothing pending
	   * leaves lastEvent -1 and lastX,lastY at 10,20.
	   */
	  public static void commitEvent(){
		  lastEvent=pendingEvent;
		  if(pendingX!=-1&&pendingY!=-1){
			  lastX=pendingX;
			  lastY=pendingY;
		  }
		  pendingEvent=-1;
		  pendingX=-1;
		  pendingY=-1;
	  }
	  public static void clearTouches(){
		  clearTouch(0);
		  clearTouch(1);
	  }
  public ViewCanvas(){
    windowFocused=false;
    if(useBuffer){
    	
	    try {
	      // The reflection reads two static int fields. Any failure, such as a missing class or
	      // field, falls through to the 640x360 fallback.
	      Class canvasDef = Class.forName("com.dorverel.a.f");

	      Field f = canvasDef.getDeclaredField("CANVAS_WIDTH");
	      canvasWidth = f.getInt(null);
	      f = canvasDef.getDeclaredField("CANVAS_HEIGHT");
	      canvasHeight = f.getInt(null);
	    } catch (Exception ex) {
	      ex.printStackTrace();
	      Log.w("NULL", "CANVAS_WIDTH, CANVAS_HEIGHT not defined. use default 240X320!");
	      Log.w("NULL",
	          "Please define CANVAS_WIDTH, CANVAS_HEIGHT in interface com.dorverel.lib.CanvasDef");
	      canvasWidth = 640;
	      canvasHeight = 360;
	    }

	    Context context = ResourceLoader.getContext();
	    Display display = null;

	    if (context != null) {
	      Log.w("NULL", "context NOT null");
	      
	      WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

	      if (windowManager != null) {
	        Log.w("NULL", "windowManager NOT null");

	        display = windowManager.getDefaultDisplay();

	        if (display != null) {
	          Log.w("NULL", "display NOT null");

	          screenWidth = display.getWidth();
	          screenHeight = display.getHeight();

	          Log.d("Canvas", "orientation: " + display.getOrientation());
	        } else {
	          Log.e("Error: ", "Can't detect screen size. display is null!!! Using default: " + screenWidth
	                + "x" + screenHeight);
	        }
	      } else {
	        Log.e("Error: ", "Can't detect screen size. windowManager is null!!! Using default: "
	            + screenWidth + "x" + screenHeight);
	      }
	    } else {
	      Log.e("Error: ", "Can't detect screen size. context is null!!! Using default: " + screenWidth + "x"
	          + screenHeight);
	    }

	    // The buffer is static, so it is rebuilt only when it is absent or its size changes;
	    // otherwise the scale factors from earlier stay in force. For example, a 1920x1080 screen
	    // over a 640x360 buffer gives scaleX and scaleY of 3.0.
	    if (buffer == null || (canvasWidth != buffer.width || canvasHeight != buffer.height)) {
	      Log.d("Canvas", "Creating buffer " + canvasWidth + ", " + canvasHeight);
	      buffer = OffscreenBuffer.createBuffer(canvasWidth, canvasHeight);
	      
	      float scaleX2 = ViewCanvas.screenWidth * 1.0f/ ViewCanvas.canvasWidth;
	      float scaleY2 = ViewCanvas.screenHeight * 1.0f/ ViewCanvas.canvasHeight;
	      scaleX=scaleX2;
	      scaleY= scaleY2;
	      scaled = true;
	    }
    }
    // This runs whether or not the buffer path was taken.
    ButtonLayout.layout(this,canvasWidth,canvasHeight);

  }

  @Override
  protected final void paint(android.graphics.Canvas canvas) {
  	if(!MIDlet.paintDisabled){
    // A new CanvasGraphics is made only when Android hands over a different canvas object.
    if (canvas != drawCanvas) {
      drawCanvas = canvas;
      graphics = new CanvasGraphics(drawCanvas);
    }
    if (!useBuffer) {
      render(graphics);

      if (showDebug) {
        drawDebug(graphics);
      }
    } else {
      // getGraphics resets the buffer's transforms before the subclass draws.
      render(buffer.getGraphics());

      if (scaled) {
        // Scaling before drawBitmap makes one buffer pixel cover scaleX by scaleY screen pixels.
        // The matching restore below removes the scale before the trial text, which is placed in
        // screen coordinates.
        drawCanvas.save();
        drawCanvas.scale(scaleX, scaleY);
        
      }

      if(MainGame.zoomActive) {
        // draw the buffer enlarged around its centre, where MainGame.startZoom puts the camera centre
        float s = MainGame.zoomScale;
        int w = buffer.bitmap.getWidth();
        int h = buffer.bitmap.getHeight();
    	
		Matrix matrix = new Matrix();
	    // (w*s)/w reduces to s. With s=2 and a 200x100 buffer, the doubled bitmap is drawn at
	    // (-100,-50), so the centre lands back at 2*100-100=100, in buffer units under the canvas
	    // scale.
	    matrix.postScale((float)(w * s) / (float)w, (float)(h * s) / (float)h);
	    
    	// A scaled copy is made on every zoomed frame and recycled right after drawing; offsetX
    	// and offsetY are not used on this path.
    	Bitmap b = Bitmap.createBitmap(buffer.bitmap, 0, 0, w, h, matrix, true);
        
        drawCanvas.drawBitmap(b, -((s - 1.0f) * (float)(w >> 1)), -((s - 1.0f) * (float)(h >> 1)), null);
        
        b.recycle();
      }else {
        drawCanvas.drawBitmap(buffer.bitmap, offsetX, offsetY, null);
      }	  
      
      if (scaled) {
        drawCanvas.restore();
      }
	  
	 // The overlay goes into the buffer after this call has already copied the buffer to the
	 // screen.
	 if (showDebug) {
        drawDebug(buffer.getGraphics());
      }
	  
	 if(showTrial){
	      Paint paint=new Paint();
	      paint.setTextSize(100);
	      paint.setTextAlign(Paint.Align.CENTER);
	      
	      if(trialBlink){
	    	  // The colour alternates on each paint, so the blink rate follows the repaint rate.
	    	  paint.setColor(trialBlue?Color.BLUE:Color.YELLOW);
	    	  trialBlue=!trialBlue;
	      }else{
	    	  paint.setColor(Color.BLUE);
	      }
	      drawCanvas.drawText("试玩版", (screenWidth>>1)+0.0f, (screenHeight>>1)+0.0f, paint);
	      
	    }
    }
    // The pending runnable runs on every paint until Display2.initialized is set.
    if(!Display2.initialized&&Display2.pendingRunnable!=null){
      Display2.pendingRunnable.run();
      
    }
  	}
  }
  protected abstract void render (CanvasGraphics g);

  public final void resume(){
    invalidate();
  }
  
  private static void drawDebug(CanvasGraphics g) {
	    // With mode -1, or any value other than 0 to 2, the colour left by earlier drawing is
	    // used.
	    switch (debugColorMode) {
	    case 0:
	      g.setColor(0x0000FF);
	      break;
	    case 1:
	      g.setColor(0xFF0000);
	      break;
	    case 2:
	      g.setColor(0x00FF00);
	      break;
	    }
	    
	    g.fillArc((int)touchX, (int)touchY, 20, 20, 0, 360);
	    
	    g.setColor(0x000000);
	    
	    g.fillRect((int)touchX-1, ((int)touchY)-1, 2, 2);
	    
	    // Draws 15 black lines at y = 0, 2, ..., 28 as a backdrop for the two text rows.
	    for (int i = 0; i < 30; i+=2) {
	    	g.drawLine(0, i, 100, i);
	    }
	       
	    g.setColor(0xFFFFFF);
	    g.drawString("TSX: "+touchX, 1, 1, 0);
	    g.drawString("TSY: "+touchY, 1, 15, 0);
	  }

  @Override
  public boolean onDoubleTap(MotionEvent motionEvent) {
    // Multiplying by 1/scale maps screen to buffer coordinates; with a scale of 3, a raw x of 300
    // becomes 100.
    setPendingEvent(1,motionEvent.getX() * (1 / scaleX),motionEvent.getY() * (1 / scaleY));
    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent motionEvent) {
    setPendingEvent(1,motionEvent.getX() * (1 / scaleX),motionEvent.getY() * (1 / scaleY));
    return true;
  }

  @Override
  public boolean onDown(MotionEvent motionEvent) {
    setPendingEvent(7,motionEvent.getX() * (1 / scaleX),motionEvent.getY() * (1 / scaleY));
    return true;
  }
  
  @Override
  public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float vx, float vy) {
	float velX = vx * (1 / scaleX);
	float velY = vx * (1 / scaleX);  
	  
    // A fling needs more than 60 raw pixels of travel and more than 100 speed on that axis. The
    // vertical check runs after the horizontal one, so a diagonal fling records the vertical id.
    // The position fields receive scaled velocity values rather than a location.
    if ((motionEvent.getX() - motionEvent1.getX()) > 60 && Math.abs(vx) > 100) {
      // left fling
      setPendingEvent(5,velX,velY);
    } else if ((motionEvent1.getX() - motionEvent.getX()) > 60 && Math.abs(vx) > 100) {
      // right fling
      setPendingEvent(6,velX,velY);
    }
    if ((motionEvent.getY() - motionEvent1.getY()) > 60 && Math.abs(vy) > 100) {
      // up fling
      setPendingEvent(3,velX,velY);
    } else if ((motionEvent1.getY() - motionEvent.getY()) > 60 && Math.abs(vy) > 100) {
      // down fling
      setPendingEvent(4,velX,velY);
    }
    return true;
  }

  @Override
  public void onLongPress(MotionEvent motionEvent) {
    setPendingEvent(2,motionEvent.getX() * (1 / scaleX),motionEvent.getY() * (1 / scaleY));
  }

  @Override
  public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float velx, float vely) {
    // The second event carries the current finger position.
    setPendingEvent(9,motionEvent1.getX() * (1 / scaleX),motionEvent1.getY() * (1 / scaleY));
    return true;
  }

  @Override
  public void onShowPress(MotionEvent motionEvent) {
    setPendingEvent(8,motionEvent.getX() * (1 / scaleX),motionEvent.getY() * (1 / scaleY));
  }

  @Override
  public boolean onSingleTapUp(MotionEvent motionEvent) {
    setPendingEvent(0,motionEvent.getX() * (1 / scaleX),motionEvent.getY() * (1 / scaleY));
    return true;
  }
  
  @Override
  public final boolean handleTouch(MotionEvent motionEvent){
	  
	float x = motionEvent.getX() * (1 / scaleX);
	float y = motionEvent.getY() * (1 / scaleY);
	  
	final int action = motionEvent.getAction();
    
    if (motionEvent.getPointerCount() > 1) {
      // The index comes from the action bits and names the pointer that went up or down. Events
      // for pointers beyond the second are consumed without updating anything.
      pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

      ViewCanvas.multiTouch = true;

      if (pointerIndex> 1) {
        return true;
      }
      // The loop is safe only because this branch requires at least two pointers.
      for (int i = 0; i < 2; i++) {
    	  touchXs[i]= (int)(motionEvent.getX(i)* (1 / scaleX));
    	  touchYs[i]= (int)(motionEvent.getY(i)* (1 / scaleY));
      }
      
      x = motionEvent.getX(pointerIndex) * (1 / scaleX);
  	  y = motionEvent.getY(pointerIndex) * (1 / scaleY);
    } else {
      // With a single pointer, both slots are emptied and the direction pad's flags are switched
      // back on.
      pointerIndex = 0;
      ViewCanvas.multiTouch = false;
      clearTouches();
      DirectionPad.accepting = true;
      DirectionPad.centerEnabled = true;
    }
    
    // The raw action is passed on, so during multi-touch it still carries the pointer index bits.
    ButtonLayout.handleKey(action, x, y);
    
    super.handleTouch(motionEvent);
    return true;
  }

protected void onPause(){
  };
  protected void onKeyDown(int keyCode){
	 
	 };
  
  public final void dispatchKeyDown(int keyCode) {
	  onKeyDown(keyCode);
  }

  public final void dispatchKeyUp(int keyCode) {
	  onKeyUp(keyCode);
  }

  protected void onPrimary(int keyCode,int count){}
  protected void onSecondary(int keyCode,int count){}
  protected void onTertiary(int keyCode,int count){}
  public final void notifyPrimary(int keyCode,int count) {
	  onPrimary(keyCode,count);
  }

  public final void notifySecondary(int keyCode,int count) {
	  onSecondary(keyCode,count);
  }

  public final void notifyTertiary(int keyCode,int count) {
	  onTertiary(keyCode,count);
  }

  @Override
  public final void onFocusChanged(boolean gainFocus){
    // Duplicate notifications are dropped, so onResume and onPause run only on real transitions.
    if (windowFocused==gainFocus){
      Log.w("Canvas","onWindowFocusChanged IGNORED twice!: "+gainFocus);
      return;
    }

    Log.w("Canvas","onWindowFocusChanged: "+gainFocus);

      if(gainFocus){
        onResume();
        MIDlet.paused=false;
        invalidate();
      } else if(!MIDlet.paused){
    	  MIDlet.paused=true;
          onPause();
       }
      windowFocused=gainFocus;
  }
  protected void onResume(){
    
  };

  protected void onKeyUp(int keyCode){
	  
	  };
  
  @Override
  public final void onResize(int width,int height){
      Log.d("Canvas","onSizeChange: "+width+", "+height);
      // The new size is only logged; the buffer and the scale factors are not recomputed.
      ButtonLayout.screen = this;
  }
}
