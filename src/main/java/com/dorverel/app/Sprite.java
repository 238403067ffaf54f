/*
 * Sprite is the base for a map object that keeps its position in fixed point, an Animator for its
 * animation and up to eight frame images. setView and ensureView read a view definition from
 * CharViewTable, load its animation through SpriteCache into the Animator, and then load the frame
 * images through ImageCache; reset hands all of these back. Each tick, update advances the
 * animation and adds the sprite to MainGame's draw list. draw then paints it at relX/relY, which
 * updateRelPos works out from the shake camera. moveBy moves the sprite across the tile map with
 * collision, and subclasses supply handleEvent, which onAttach forwards to.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IntArrayFilter;
import javax.microedition.canvas.OffscreenBuffer;

public abstract class Sprite implements DialogListener {
    /**
     * Bit in statusFlags that isPaused tests; it is separate from the public paused field.
     */
    private static final int SF_PAUSED = 4;

    /**
     * Wall-slide distances per unit of GameEngine.frameDelta; moveBy caps each of them at its
     * per-iteration step size.
     */
    private static final int SLIDE_SPEED_X = 30;
    private static final int SLIDE_SPEED_Y = 24;

    protected boolean enabled = false;
    private int viewDefId;
    /**
     * Eight image ids, one per frame slot, which override the view definition's own ids when
     * present.
     */
    private short[] frameDefs;
    /**
     * Images for slots 0 to 7, held with an ImageCache reference each; reset and setFrameImage
     * release them.
     */
    private OffscreenBuffer[] frames;
    protected Animator renderer;
    protected Sprite owner;
    private int eventId;
    private int lastEvent;
    public int relX;
    public int relY;
    protected int posX;
    protected int posY;
    private int posZ;
    /**
     * Cached by updatePackedPosition whenever setX, setY or setZ runs, but not by setXY.
     */
    private int packedPosition;
    protected int state;
    protected int statusFlags;
    protected boolean autoRegister;
    protected int layerId;
    protected int lifeCount;
    protected int counter;
    protected int speed;
    protected int timer;
    protected int stepX;
    protected int stepY;
    protected int keyFlags;
    protected int mode;
    protected int attributes;
    protected int animId;
    protected int actionId;
    protected int extra;
    protected int[] bounds;
    private byte[] data;
    protected int scratch;
    public boolean paused;
    /** Set while the sprite is in MainGame's draw list for this frame. */
    boolean inDrawList;

    public Sprite() {
        paused = false;
        autoRegister = true;
        viewDefId = -1;
        renderer = null;
        animId = -1;
        actionId = -1;
        // 258 is 0x102, so a new sprite reports attribute type 0.
        attributes = 258;
    }

    @Override
    public abstract boolean handleEvent(Event event);

    private void updatePackedPosition() {
        // Rounded z is shifted 16 bits, y 8 bits and x not at all, so z weighs most; for example
        // z=1, y=2, x=3 gives 65536 + 512 + 3 = 66051.
        packedPosition = (GameEngine.fixedRound(posZ) << 16)
                + (GameEngine.fixedRound(posY) << 8)
                + GameEngine.fixedRound(posX);
    }

    /**
     * Load a single frame image into the frames array at the given slot.
     */
    private void setFrameImage(int slot, int imageId) {
        // Images load only once a renderer exists, which is why applyViewDef calls this after
        // setListener; slots outside 0 to 7 are ignored.
        if (renderer == null || slot < 0 || slot >= 8)
            return;
        OffscreenBuffer[] imgs = frames;
        if (imgs == null) {
            imgs = new OffscreenBuffer[8];
            frames = imgs;
        }
        // Releases the old image's cache reference before the slot is overwritten, so replacing an
        // image does not leak it.
        if (imgs[slot] != null)
            ImageCache.unref(imgs[slot]);
        imgs[slot] = ImageCache.loadById(imageId);
    }

    private void setViewDef(short[] src) {
        short[] source;
        int srcOffset;

        // With no custom array, the eight ids start at index 3 of the table entry for viewDefId,
        // falling back to entry 1; a custom array is read from index 0 and must hold at least
        // eight entries.
        if (src == null) {
            source = CharViewTable.getCharView(viewDefId);
            if (source == null)
                source = CharViewTable.getCharView(1);
            srcOffset = 3;
        } else {
            source = src;
            srcOffset = 0;
        }

        // An existing frameDefs array is overwritten in place, so references handed out by
        // getFrameDefs see the new ids.
        if (frameDefs == null) {
            frameDefs = new short[8];
        }

        System.arraycopy(source, srcOffset, frameDefs, 0, 8);
    }

    private void applyViewDef() {
        short[] def = CharViewTable.getCharView(viewDefId);
        // An unknown id is replaced by view definition 1, so later calls work with a valid id.
        if (def == null) {
            String errMsg = "设置的View define ID错误! layerID:" + layerId
                    + " charViewDef:" + viewDefId;
            viewDefId = 1;
            def = CharViewTable.getCharView(viewDefId);
        }

        // Index 2 of the definition holds the animation id; if it is negative the method returns
        // before touching the renderer, the action or the images.
        int newAnimId = def[2];
        if (newAnimId < 0)
            return;

        // With the same animation id, the renderer is only rebuilt if it is missing; a new id
        // first releases the old animation data to SpriteCache and then loads the new one.
        if (newAnimId == animId) {
            if (renderer == null) {
                setListener(SpriteCache.loadSprite(animId));
            }
        } else {
            animId = newAnimId;
            if (renderer != null) {
                SpriteCache.releaseSprite(renderer.getData());
            }
            setListener(SpriteCache.loadSprite(animId));
        }

        // Restarts the stored action on the possibly new animation, with -1 as the keyframe
        // argument.
        setAction(actionId, -1);

        short[] imgSrc = def;
        int imgOffset = 3;
        if (frameDefs != null) {
            imgSrc = frameDefs;
            imgOffset = 0;
        }

        for (int i = 0; i < 8; i++) {
            setFrameImage(i, imgSrc[imgOffset + i]);
        }
    }

    public final void clearStatusFlags() {
        statusFlags = 0;
    }

    /**
     * True whenever lifeCount is at least -7; for example lifeCount = -7 gives -(0) <= 0, which is
     * true, and -8 gives 1, which is false.
     */
    public boolean isExpired() {
        return -(lifeCount + 7) <= 0;
    }

    public void setKeyState(int keyCode, boolean pressed) {
        if (pressed) {
            keyFlags |= keyCode;
            String msg = "按键：" + keyCode;
        } else {
            keyFlags &= ~keyCode;
            String msg = "释放键：" + keyCode;
        }
    }

    /**
     * Stores the view id, refreshes frameDefs from customFrameDefs or the table, and keeps the
     * current action when action is negative, then applies the whole view.
     */
    protected final void setView(int charViewDef, short[] customFrameDefs, int action) {
        viewDefId = charViewDef;
        setViewDef(customFrameDefs);
        if (action >= 0)
            actionId = action;
        applyViewDef();
    }

    /**
     * Builds the view on demand; if that still yields no renderer, the filter is dropped.
     */
    public final void drawWith(IntArrayFilter filter) {
        if (renderer == null)
            ensureView();
        if (renderer != null)
            renderer.setListener(filter);
    }

    /**
     * A null model leaves the renderer as it is; otherwise an Animator is obtained once and reused
     * for each later model.
     */
    public void setListener(com.dorverel.engine.Sprite model) {
        if (model != null) {
            Animator r = renderer;
            if (r == null) {
                r = Animator.obtain();
                renderer = r;
            }
            r.setData(model);
        }
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Core movement with terrain collision. Handles boundary clamping and wall
     * sliding. Returns false when the movement was obstructed, true when it was
     * not or when the sprite slid around an obstacle.
     */
    protected final boolean moveBy(int targetX, int targetY, boolean bypassTerrain) {
        // targetX and targetY are distances to cover, and stepX and stepY scale each unit into a
        // direction. The loop covers at most stepMag per axis per pass, so a long move is checked
        // tile by tile instead of jumping over walls.
        boolean didMove = true;
        boolean blockedX = false;
        boolean blockedY = false;
        boolean withinBounds = true;

        int frameDelta = GameEngine.frameDelta;
        int colLimit = MainGame.getTileSize() >> 1;
        int maxX = MainGame.getMapWidth() - colLimit;
        int maxY = MainGame.getMapHeight() - colLimit;
        int remX = targetX;
        int remY = targetY;
        int srcX = posX;
        int srcY = posY;
        int dx = stepX;
        int dy = stepY;

        // Largest distance handled per iteration
        int stepMag = colLimit << 8;

        // Only positive remaining distances run the loop; zero or negative targets leave the
        // position unchanged and return true.
        while (remX > 0 || remY > 0) {
            int worldSrcX = GameEngine.fixedRound(srcX);
            int worldSrcY = GameEngine.fixedRound(srcY);

            int absX = remX;
            int absY = remY;
            if (remX > stepMag)
                absX = stepMag;
            if (remY > stepMag)
                absY = stepMag;

            int nextFixedX = srcX + absX * dx;
            int nextFixedY = srcY + absY * dy;

            // Clamping to the map edge keeps the sprite half a tile inside each border. Leaving
            // the map on a single axis ends the loop below with didMove still true; for example, a
            // move past maxX sets x to maxX, breaks, and returns true.
            if (GameEngine.fixedRound(nextFixedX) < colLimit) {
                nextFixedX = GameEngine.intToFixed(colLimit);
                blockedX = true;
                withinBounds = false;
            } else if (GameEngine.fixedRound(nextFixedX) > maxX) {
                nextFixedX = GameEngine.intToFixed(maxX);
                blockedX = true;
                withinBounds = false;
            }

            if (GameEngine.fixedRound(nextFixedY) < colLimit) {
                nextFixedY = GameEngine.intToFixed(colLimit);
                blockedY = true;
                withinBounds = false;
            } else if (GameEngine.fixedRound(nextFixedY) > maxY) {
                nextFixedY = GameEngine.intToFixed(maxY);
                blockedY = true;
                withinBounds = false;
            }

            // When the diagonal target is blocked, each axis is tested on its own against the
            // starting tile, so a free axis can still advance.
            if (!bypassTerrain
                    && MainGame.isBlocked(GameEngine.fixedRound(nextFixedX),
                            GameEngine.fixedRound(nextFixedY))) {

                if (MainGame.isBlocked(GameEngine.fixedRound(nextFixedX),
                        worldSrcY)) {
                    srcX = GameEngine.intToFixed(worldSrcX);
                    blockedX = true;
                    remX = 0;
                } else {
                    srcX = nextFixedX;
                }

                if (MainGame.isBlocked(worldSrcX,
                        GameEngine.fixedRound(nextFixedY))) {
                    srcY = GameEngine.intToFixed(worldSrcY);
                    blockedY = true;
                    remY = 0;
                } else {
                    srcX = GameEngine.intToFixed(worldSrcX);
                    srcY = nextFixedY;
                }
            } else {
                srcX = nextFixedX;
                srcY = nextFixedY;
            }

            // Blocked on both axes means no progress is possible, so the loop stops and the method
            // reports false.
            if (blockedX && blockedY) {
                didMove = false;
                break;
            }

            if (!withinBounds) {
                break;
            }

            // Slide along walls
            int slideX = 0;
            int slideY = 0;
            // Slide distance grows with frameDelta; for example, frameDelta 2 gives 60 across and
            // 48 down unless stepMag is smaller.
            if (blockedX || blockedY) {
                slideX = frameDelta * SLIDE_SPEED_X;
                if (slideX > stepMag)
                    slideX = stepMag;
                didMove = false;
                slideY = frameDelta * SLIDE_SPEED_Y;
                if (slideY > stepMag)
                    slideY = stepMag;
            }

            boolean hasSlide = false;

            // Blocked horizontally, the sprite tries the tile row above and then the one below;
            // the first free one moves it by slideY at its start x.
            if (blockedX) {
                remX = 0;
                srcX = GameEngine.intToFixed(worldSrcX);

                if (!MainGame.isBlocked(
                        GameEngine.fixedRound(nextFixedX),
                        worldSrcY - MainGame.getTileSize())) {
                    hasSlide = true;
                    setX(GameEngine.intToFixed(worldSrcX));
                    setY(GameEngine.intToFixed(worldSrcY) - slideY);
                } else if (!MainGame.isBlocked(
                        GameEngine.fixedRound(nextFixedX),
                        MainGame.getTileSize() + worldSrcY)) {
                    hasSlide = true;
                    setX(GameEngine.intToFixed(worldSrcX));
                    setY(slideY + GameEngine.intToFixed(worldSrcY));
                }
            }

            // Blocked vertically, the sprite tries the tile column to the left and then the one to
            // the right, moving by slideX.
            if (blockedY) {
                remY = 0;
                srcY = GameEngine.intToFixed(worldSrcY);

                if (!MainGame.isBlocked(
                        worldSrcX - MainGame.getTileSize(),
                        GameEngine.fixedRound(nextFixedY))) {
                    hasSlide = true;
                    setX(GameEngine.intToFixed(worldSrcX) - slideX);
                    setY(GameEngine.intToFixed(worldSrcY));
                } else if (!MainGame.isBlocked(
                        MainGame.getTileSize() + worldSrcX,
                        GameEngine.fixedRound(nextFixedY))) {
                    hasSlide = true;
                    setX(GameEngine.intToFixed(worldSrcX) + slideX);
                    setY(GameEngine.intToFixed(worldSrcY));
                }
            }

            // A slide places the sprite directly through setX/setY and returns true at once, so
            // any remaining distance is dropped.
            if (hasSlide) {
                return true;
            }

            remX -= absX;
            remY -= absY;
        }

        // Commits the final fixed-point position, which also refreshes packedPosition.
        setX(srcX);
        setY(srcY);
        return didMove;
    }

    /**
     * Returns null when there is no renderer or it has no animation. Otherwise the four bounds of
     * the current frame at the pivot come back in a new array.
     */
    public final int[] getBoundsAt(int pivotX, int pivotY, int direction) {
        int[] result = null;
        if (renderer != null) {
            result = renderer.getBoundsAt(pivotX, pivotY, direction);
        }
        return result;
    }

    public final void setStatusFlag(int flag, boolean enable) {
        if (enable) {
            statusFlags |= flag;
        } else {
            statusFlags &= ~flag;
        }
    }

    @Override
    public final void onAttach(Event event) {
        handleEvent(event);
    }

    protected void draw() {
        drawFrame();
    }

    /**
     * Takes whole map units and converts them to fixed point before storing.
     */
    public final void setScreenX(int screenX) {
        setX(GameEngine.intToFixed(screenX));
    }

    public final void setScreenY(int screenY) {
        setY(GameEngine.intToFixed(screenY));
    }

    public final void setScreenPos(int screenX, int screenY) {
        setScreenX(screenX);
        setScreenY(screenY);
    }

    protected void update() {
        updateView();
    }

    /**
     * z is converted to fixed point here, but getZ returns that fixed value unrounded, unlike getX
     * and getY.
     */
    public final void setZ(int z) {
        posZ = GameEngine.intToFixed(z);
        updatePackedPosition();
    }

    /**
     * Stores raw fixed-point values without refreshing packedPosition, so getPackedPosition stays
     * stale until setX, setY or setZ runs.
     */
    public final void setXY(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setX(int x) {
        posX = x;
        updatePackedPosition();
    }

    /**
     * actionId is stored even without a renderer, so ensureView or applyViewDef can restart the
     * action later.
     */
    protected final void setAction(int action, int keyframe) {
        Animator drawData = renderer;
        actionId = action;
        if (drawData != null)
            drawData.restartAnimation(action, keyframe);
    }

    public final void setY(int y) {
        posY = y;
        updatePackedPosition();
    }

    /**
     * frameDefs must already be non-null. A repeat of the current id or a negative id changes
     * nothing.
     */
    public final void setFrameIndex(int position, int animFrameId) {
        short[] defs = frameDefs;
        if (defs[position] == animFrameId || animFrameId < 0)
            return;
        // With no images loaded yet, the table's ids are copied into frameDefs first, and then the
        // one slot is overwritten.
        if (frames == null)
            setViewDef(null);
        defs[position] = (short) animFrameId;
        setFrameImage(position, animFrameId);
    }

    /**
     * Releases the animation data but keeps the Animator itself for reuse, and unreferences all
     * eight images. Fields such as attributes, lifeCount and speed keep their values.
     */
    public void reset() {
        data = null;

        Animator r = renderer;
        if (r != null) {
            SpriteCache.releaseSprite(r.getData());
            r.setData((com.dorverel.engine.Sprite) null);
        }

        OffscreenBuffer[] imgs = frames;
        if (imgs != null) {
            for (int i = 0; i < 8; i++) {
                ImageCache.unref(imgs[i]);
            }
            frames = null;
        }

        frameDefs = null;

        viewDefId = -1;
        animId = -1;
        actionId = -1;

        layerId = 0;
        posX = 0;
        posY = 0;
        posZ = 0;
        relX = 0;
        relY = 0;
        paused = false;
        autoRegister = true;
        counter = 0;
        timer = 0;
        stepX = 0;
        stepY = 0;
        keyFlags = 0;
        mode = 0;
        lastEvent = -1;
        statusFlags = 0;
        // Removal uses the old eventId, so it must come before eventId is set to -1.
        zGlobal.removeObject(eventId);
        eventId = -1;
    }

    public final void setLayer(int layer) {
        layerId = layer;
    }

    public final int getX() {
        return GameEngine.fixedRound(posX);
    }

    protected final void setAnimId(int id) {
        animId = id;
    }

    public final int getY() {
        return GameEngine.fixedRound(posY);
    }

    protected final void setActionId(int id) {
        actionId = id;
    }

    public final int getZ() {
        return posZ;
    }

    @Override
    public final void setAlpha(int value) {
        // The value stored here is the one getPriority returns and the one reset passes to
        // zGlobal.removeObject.
        eventId = value;
    }

    public final int getPackedPosition() {
        return packedPosition;
    }

    public final void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    /**
     * Without a shake camera the screen position equals the map position; otherwise the camera's
     * rounded position is subtracted, for example 120 - 100 = 20.
     */
    public final void updateRelPos() {
        if (MainGame.shakeCamera == null) {
            relX = GameEngine.fixedRound(posX);
            relY = GameEngine.fixedRound(posY);
        } else {
            relX = GameEngine.fixedRound(posX) - GameEngine.fixedRound(MainGame.shakeCamera.posX);
            relY = GameEngine.fixedRound(posY) - GameEngine.fixedRound(MainGame.shakeCamera.posY);
        }
    }

    public void setLastEvent(int event) {
        lastEvent = event;
    }

    public void onFrameChange(int frameIndex) {
    }

    /**
     * Tests a zero-size point against the view. MainGame.shakeCamera must be non-null.
     */
    public final boolean isInsideTarget() {
        return GameEngine.rectsIntersect(
                GameEngine.fixedRound(posX),
                GameEngine.fixedRound(posY),
                0, 0,
                GameEngine.fixedRound(MainGame.shakeCamera.posX),
                GameEngine.fixedRound(MainGame.shakeCamera.posY),
                MainGame.shakeCamera.getViewWidth(),
                MainGame.shakeCamera.getViewHeight());
    }

    /**
     * Returns false when there is no renderer, no animation data or no bounds for the current
     * frame.
     */
    public boolean isVisibleOnScreen() {
        if (renderer == null || renderer.getData() == null)
            return false;
        int[] bounds = null;
        if (renderer != null) {
            bounds = renderer.getBoundsAt(
                    GameEngine.fixedRound(posX),
                    GameEngine.fixedRound(posY),
                    renderer.getType());
        }
        if (bounds == null)
            return false;
        // Bounds come back as corners and are converted to width and height here. MainGame.shakeCamera
        // must be non-null.
        return GameEngine.rectsIntersect(
                bounds[0], bounds[1],
                bounds[2] - bounds[0], bounds[3] - bounds[1],
                GameEngine.fixedRound(MainGame.shakeCamera.posX),
                GameEngine.fixedRound(MainGame.shakeCamera.posY),
                MainGame.shakeCamera.getViewWidth(),
                MainGame.shakeCamera.getViewHeight());
    }

    public final boolean hasStatus(int flag) {
        return (statusFlags & flag) != 0;
    }

    public final int getLayer() {
        return layerId;
    }

    public final int getViewDefId() {
        return viewDefId;
    }

    public final short[] getFrameDefs() {
        return frameDefs;
    }

    /**
     * Without a view definition, the animation id is loaded directly and no frame images are set
     * up.
     */
    protected final void ensureView() {
        if (viewDefId == -1) {
            if (animId >= 0) {
                setListener(SpriteCache.loadSprite(animId));
                setAction(actionId, -1);
            }
        } else {
            applyViewDef();
        }
    }

    /**
     * The animation stops advancing once complete, but the sprite is still added to the draw list
     * while autoRegister is true.
     */
    protected final void updateView() {
        Animator d = renderer;
        if (d != null) {
            if (!d.isComplete())
                d.tick();
            if (autoRegister) {
                MainGame.addToDrawList(this);
            }
        }
    }

    /**
     * Builds the view lazily on first draw. This sprite's images are set on the animation data
     * before each paint, so they are the ones drawn at relX/relY.
     */
    public final void drawFrame() {
        Animator drawData = renderer;
        if (drawData == null) {
            ensureView();
            drawData = renderer;
            if (drawData == null) {
                return;
            }
        }
        if (drawData == null || drawData.getData() == null)
            return;
        OffscreenBuffer[] imgs = frames;
        if (imgs != null)
            drawData.getData().setImages(imgs);
        drawData.setAnchor(relX, relY);
        drawData.paint();
    }

    public final int[] getBounds() {
        return bounds;
    }

    @Override
    public final int getPriority() {
        return eventId;
    }

    @Override
    public final byte[] getData() {
        return data;
    }

    public final int getLastEvent() {
        return lastEvent;
    }

    /**
     * Masks are checked in order, so the first match wins; for example, 0x4008 misses 0x102 but
     * matches 0x4004 and gives 2 rather than 3. A value that matches no mask also gives 0.
     */
    public final int getAttributeType() {
        int attrs = attributes;
        if ((attrs & 0x102) != 0) return 0;
        if ((attrs & 0x4004) != 0) return 2;
        if ((attrs & 0x408) != 0) return 3;
        if ((attrs & 0x1010) != 0) return 1;
        return 0;
    }

    public final boolean isPaused() {
        return (statusFlags & SF_PAUSED) != 0;
    }
}
