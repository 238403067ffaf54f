/*
 * Wraps an Android Bitmap together with its size and hands out one reusable CanvasGraphics that
 * draws into it. A buffer comes either from a new RGB_565 bitmap or from decoding a resource
 * stream. getGraphics builds the graphics object on its first call. On later calls it rolls the
 * canvas back to the state saved last time and then saves again, so each caller starts from the
 * base transform and clip.
 */
package javax.microedition.canvas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.dorverel.app.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

public final class OffscreenBuffer {
  /**
   * Width and height are read once in the constructor, so they describe the bitmap passed in, not
   * any bitmap assigned here later.
   */
  public Bitmap bitmap;
  public final int width;
  public final int height;

  private CanvasGraphics graphics;
  private int saveCount;

  public OffscreenBuffer(Bitmap bitmap) {
    this.bitmap=bitmap;
    this.width=bitmap.getWidth();
    this.height=bitmap.getHeight();
  }

  public static OffscreenBuffer createBuffer(int width, int height) {
	  // RGB_565 stores no alpha channel. The new bitmap is mutable, which getGraphics requires.
	  return new OffscreenBuffer(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
  }

  /**
   * A missing or undecodable image throws IOException, which callers catch.
   */
  public static OffscreenBuffer loadBuffer(String input) throws IOException {
	  InputStream is=ResourceLoader.openResource(input);
	  if(is==null){
		  throw new IOException("image not found: "+input);
	  }
	  Bitmap bitmap=BitmapFactory.decodeStream(is);
	  // The stream is closed before the null check, so a failed decode still releases it.
	  is.close();
	  if(bitmap==null){
		  throw new IOException("image not decodable: "+input);
	  }
	  return new OffscreenBuffer(bitmap);
  }

  public final CanvasGraphics getGraphics() {
    // BitmapFactory decodes to an immutable bitmap by default, so buffers built by loadBuffer end
    // up here.
    if (!bitmap.isMutable()) {
      throw new IllegalStateException();
    }

    if(graphics==null){
      graphics = new CanvasGraphics(new Canvas(bitmap));
    }else if(saveCount>0){
      // drop transforms and clips left over from the previous frame
      graphics.canvas.restoreToCount(saveCount);
    }
    // The returned count marks the clean state that the next call restores to.
    saveCount=graphics.canvas.save();

    return graphics;
  }
}
