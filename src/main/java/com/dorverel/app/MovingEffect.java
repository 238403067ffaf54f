package com.dorverel.app;

/**
 * Sprite that moves in one of four directions and re-enters from the opposite side once it passes
 * its bound.
 */
public final class MovingEffect extends Sprite {

    private int boundW;
    private int boundH;
    private int startX;
    private int startY;
    private int direction;
    private int speedX;
    private int speedY;

    /*============================================================
     *  Factory  method:  create from a stream descriptor
     *============================================================*/
    public static MovingEffect fromStream(com.dorverel.engine.ByteStream stream) {
        MovingEffect actor = new MovingEffect();

        // Field order in the stream: layer, x, y, anim, action, direction, speedX, speedY.
        int layer = stream.readUnsignedShort();
        short x = stream.readShort();
        short y = stream.readShort();
        short animId = stream.readShort();
        short actionId = stream.readShort();
        short direction = stream.readShort();
        short speedX = stream.readShort();
        short speedY = stream.readShort();
        actor.setScreenX(x);
        actor.setScreenY(y);
        // Replaces one axis of the position just set.
        actor.randomizePosition(x, y, direction);
        actor.setZ(10);
        actor.setLayer(layer);
        actor.setAnimId(animId);
        actor.setActionId(actionId);
        // The view must exist before the frame size is read; without a renderer both bounds stay
        // 0.
        actor.ensureView();
        if (actor.renderer != null) {
            actor.boundW = actor.renderer.getData().getFrameWidth(0);
            actor.boundH = actor.renderer.getData().getFrameHeight(0);
        }
        // Captured after randomizing, so later wraps randomize around this already shifted start.
        actor.startX = actor.getX();
        actor.startY = actor.getY();
        actor.direction = direction;
        // 1 = +x, 2 = +y, 3 = -x, 4 = -y. Other values leave the inherited stepX and stepY
        // untouched.
        switch (direction) {
            case 1:
                actor.stepX = 1;
                actor.stepY = 0;
                break;
            case 2:
                actor.stepX = 0;
                actor.stepY = 1;
                break;
            case 3:
                actor.stepX = -1;
                actor.stepY = 0;
                break;
            case 4:
                actor.stepX = 0;
                actor.stepY = -1;
                break;
            default:
                break;
        }
        actor.speedX = speedX;
        actor.speedY = speedY;
        return actor;
    }

    /**
     * Registers itself in the event list; reset removes it.
     */
    public MovingEffect() {
        setData(new byte[]
                {
                    5
                });
        Event.register(this);
    }

    /*============================================================
     *  Randomize  the axis across the direction of motion
     *  within a quarter of the screen
     *============================================================*/
    private void randomizePosition(int x, int y, int direction) {
        int quarterW = MainGame.getScreenWidth() >> 2;
        int quarterH = MainGame.getScreenHeight() >> 2;
        switch (direction) {
            case 1:
            case 3:
                int offsetY = MainGame.randomRange(-quarterH, quarterH);
                setScreenY(offsetY + y);
                break;
            case 2:
            case 4:
                int offsetX = MainGame.randomRange(-quarterW, quarterW);
                setScreenX(offsetX + x);
                break;
            default:
                break;
        }
    }

    //============================================================
    @Override
    public boolean handleEvent(Event event) {
        return false;
    }
    /*-- Rendering  -----------------------------------------*/

    /*
     * Draw the sprite at its relative position, then advance its
     * animation by one tick.
     */
    @Override
    public void draw() {
        updateRelPos();
        if (renderer != null) {
            renderer.setAnchor(relX, relY);
            renderer.paint();
            renderer.tick();
        }
    }

    /*-- Update  logic --------------------------------------*/

    /*
     * Update the moving effect for one frame tick.
     * <ol>
     * <li>Update the view</li>
     * <li>Compute the next position from current position +
     * direction-vector * speed</li>
     * <li>If it leaves the bounds in the direction of motion, re-enter from
     * the opposite edge and randomize the other axis</li>
     * <li>Otherwise move to the computed position</li>
     * </ol>
     */
    @Override
    protected void update() {
        updateView();
        int spd = speedX;
        // vertical motion uses speedY
        int spdY = speedY;
        int dir = this.direction;
        int px = this.getX();
        int py = this.getY();
        int dx = px + spd * stepX;
        int dy = py + spdY * stepY;
        boolean exceed = false;
        // Forward limits are the camera view size plus the frame size; the backward limits further down
        // are the fixed value minus the frame size.
        int limitX = MainGame.shakeCamera.getViewWidth() + boundW;
        int limitY = MainGame.shakeCamera.getViewHeight() + boundH;
        int wrapX = dx;
        int wrapY = dy;
        switch (dir) {
            case 1:
                if (dx > limitX) {
                    exceed = true;
                    wrapX = -boundW;
                }
                break;
            case 2:
                if (dy > limitY) {
                    exceed = true;
                    wrapY = -boundH;
                }
                break;
            case 3:
                if (dx < -boundW) {
                    exceed = true;
                    wrapX = limitX;
                }
                break;
            case 4:
                if (dy < -boundH) {
                    exceed = true;
                    wrapY = limitY;
                }
                break;
            default:
                break;
        }
        // On a wrap the position jumps to the opposite edge, then randomizePosition replaces the
        // cross axis with a value based on startX or startY.
        if (exceed) {
            setScreenX(wrapX);
            setScreenY(wrapY);
            randomizePosition(startX, startY, dir);
        } else {
            setScreenX(dx);
            setScreenY(dy);
        }
    }

    /*-- Cleanup --------------------------------------------*/
    @Override
    public void reset() {
        // Unregisters before the base reset.
        Event.unregister(this);
        super.reset();
    }
}
