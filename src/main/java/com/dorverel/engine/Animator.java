/*
 * Plays frame animations from a Sprite by tracking the chosen animation, the current frame, the
 * time spent on that frame and the repeats left. play, setAnimation and restartAnimation choose
 * what runs; update, or tick with GameEngine.frameTime, moves the frame on; paint, getBoundsAt and
 * isComplete read the result. An animation index below zero means nothing is advanced or drawn.
 * paint draws on the setLayer target, or on Display2.graphics2 when none is set.
 */
package com.dorverel.engine;

import com.dorverel.app.SpriteCache;

public final class Animator {
   private int anchorX;
   private int anchorY;
   private Sprite data;
   /**
    * Set once the last frame of the last pass has used up its time, and by reset; while it is
    * false, play ignores a request for the animation already running.
    */
   private boolean finished;
   private IntArrayFilter listener;
   private int frame;
   private int animIndex;
   private int elapsed;
   /**
    * Extra passes after the current one: 0 stops at the last frame, a positive value counts down,
    * and a negative value loops without end because update never decrements it.
    */
   private int repeatsLeft;
   private static Animator[] pool = new Animator[0];
   private static int poolSize = 0;
   private javax.microedition.canvas.CanvasGraphics target;
   private int type;

   public final void reset() {
      this.anchorX = 0;
      this.anchorY = 0;
      this.animIndex = -1;
      this.frame = 0;
      this.data = null;
      this.type = 0;
      this.elapsed = 0;
      this.repeatsLeft = 1;
      this.finished = true;
   }

   public Animator() {
      this.reset();
   }

   public Animator(Sprite data, int anchorX, int anchorY) {
      this.reset();
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      this.setData(data);
   }

   final boolean hasListener() {
      return this.listener != null;
   }

   public final int getType() {
      return this.type;
   }

   /** Sets the transform paint passes for each frame. */
   public final void setType(int type) {
      this.type = type;
   }

   /**
    * Stores one less than the count, so 3 means two more passes after the first, and 0 or less
    * gives a negative value that loops forever.
    */
   public final void setLoopCount(int loopCount) {
      this.repeatsLeft = loopCount - 1;
   }

   final boolean listenerAccepts(int[] event) {
      return this.listener != null ? this.listener.accept(event) : false;
   }

   public final void setListener(IntArrayFilter filter) {
      this.listener = filter;
   }

   public final void setAnchor(int x, int y) {
      this.anchorX = x;
      this.anchorY = y;
   }

   /**
    * Switching to index -1 first makes the second call see a different animation, so it restarts
    * from frame 0 even when this animation is already running.
    */
   public final void restartAnimation(int animIndex, int loopCount) {
      this.play(-1,1);
      this.play(animIndex,loopCount);
   }

   /**
    * Example with 4 frames: index 9 becomes 5 and then 1. Negative indexes are kept as given, and
    * with no animation selected the frame is left alone and -1 returned.
    */
   public final int setFrame(int frameIndex) {
      if (this.animIndex >= 0) {
         int frameCount = -1;
         if (this.animIndex >= 0) {
            frameCount = this.data.getAnimFrameCount(this.animIndex);
         }

         // Wrap the requested frame into the animation's frame range
         while(frameCount > 0 && frameIndex >= frameCount) {
            frameIndex -= frameCount;
         }

         this.frame = frameIndex;
         this.elapsed = 0;
         return frameIndex;
      } else {
         return -1;
      }
   }

   public final void play(int animIndex, int loopCount) {
      if (this.finished || animIndex != this.animIndex) {
         this.animIndex = animIndex;
         this.setFrame(0);
         this.repeatsLeft = loopCount - 1;
         this.finished = false;
      }
   }

   public final void setAnimation(int animIndex) {
      // Loop count -1 stores -2 repeats, so the animation never finishes.
      this.play(animIndex,-1);
   }

   public final Sprite getData() {
      return this.data;
   }

   public final int[] getBoundsAt(int bx, int by, int transform) {
      int[] result = null;
      if (this.data != null && this.animIndex >= 0) {
         result = new int[4];
         this.data.getAnimFrameBounds(result,this.animIndex,this.frame,bx,by,transform);
      }

      return result;
   }

   public final int getAnchorX() {
      return this.anchorX;
   }

   public final int getAnchorY() {
      return this.anchorY;
   }

   public static final Animator obtain() {
      return new Animator();
   }

   /**
    * The sprite has to be released before reset, which clears data.
    */
   public static final void recycle(Animator animator) {
      SpriteCache.releaseSprite(animator.data);
      animator.reset();
   }

   /**
    * A non-null sprite deselects any animation (index -1); passing null keeps the current index.
    */
   public final void setData(Sprite data) {
      this.data = data;
      if (data != null) {
         this.play(-1,-1);
      }
   }

   public final void tick() {
      if (this.data != null) {
         this.update(GameEngine.frameTime);
      }
   }

   public final void paint() {
      if (this.data != null && this.animIndex >= 0) {
         javax.microedition.canvas.CanvasGraphics g = this.target;
         if (g == null) {
            g = Display2.graphics2;
         }

         this.data.paintAnimFrameInternal(g,this.animIndex,this.frame,this.anchorX,this.anchorY,this.type,this);
      }
   }

   /**
    * At most one frame step per call: once elapsed reaches the frame time times 100, that duration
    * is subtracted and the frame moves on, and only then is deltaMs added. Frame time 2 gives 200;
    * with elapsed 250 the frame steps and 50 carries over. A duration of 0 steps on every call.
    */
   public final void update(int deltaMs) {
      if (!this.finished && this.animIndex >= 0) {
         int frameDuration = 0;
         if (this.animIndex >= 0) {
            frameDuration = this.data.getAnimFrameTime(this.animIndex,this.frame) * 100;
         }

         if (frameDuration == 0) {
            String message = "GLLibPlayer.Update.frame " + this.frame + " of animation " + this.animIndex + " has a duration of 0";
         }

         if (this.elapsed >= frameDuration) {
            this.elapsed -= frameDuration;
            if (this.frame < this.data.getAnimFrameCount(this.animIndex) - 1) {
               ++this.frame;
            } else if (this.repeatsLeft == 0) {
               this.finished = true;
            } else {
               if (this.repeatsLeft > 0) {
                  --this.repeatsLeft;
               }

               this.frame = 0;
            }
         }

         this.elapsed += deltaMs;
      }
   }

   /**
    * No sprite or no animation counts as complete; an endless loop (negative repeats) never does.
    */
   public final boolean isComplete() {
      if (this.data == null) {
         return true;
      } else if (this.animIndex < 0) {
         return true;
      } else {
         return this.repeatsLeft < 0 ? false : this.finished;
      }
   }

   public final int getAnimation() {
      return this.animIndex;
   }

   /**
    * Needs a sprite, since data is used without a null check.
    */
   public final int[] getFrameRect(int animIndex, int frameIndex) {
      int[] result = new int[4];
      int li = this.data.getAnimFrameId(animIndex,frameIndex);
      this.data.getFrameRect(result,li);
      return result;
   }

   public final int getFrame() {
      return this.frame;
   }

   public final void setLayer(javax.microedition.canvas.CanvasGraphics layer) {
      this.target = layer;
   }

   static {
      poolSize = 0;
   }
}
