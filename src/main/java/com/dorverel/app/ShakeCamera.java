/*
 * Camera sprite that follows a target, falling back to MainGame.hero, and clamps its position to
 * set bounds. It then adds a screen-shake offset that bounces between limits until a timer runs
 * out. The shake state is static, so initShake and stopShake affect every camera. update does
 * nothing while status 64 is set.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;

import java.util.Vector;

public final class ShakeCamera
extends Sprite {
    private Sprite target;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private static Vector effects = new Vector(5);
    // [0] remaining shake time, [1..2] current offset, [3..4] offset limits, [5..6] offset step
    private static int[] shakeState = new int[7];

    public static void initShake() {
        shakeState[0] = 200;
        // Only the vertical offset is randomised; [1] keeps its last value, and each step is its
        // offset doubled and divided by 22.
        shakeState[2] = Display2.intToFixed(Display2.nextRandom() % 5 - 2);
        shakeState[3] = Display2.intToFixed(0);
        shakeState[4] = Display2.intToFixed(5);
        shakeState[5] = (shakeState[1] << 1) / 22;
        shakeState[6] = (shakeState[2] << 1) / 22;
    }

    public static void stopShake() {
        shakeState[0] = 0;
    }

    public final int getViewWidth() {
        return this.width;
    }

    public final void setVerticalOffset(int n2) {
        this.offsetX = 0;
        this.offsetY = n2;
    }

    public final void setViewSize(int n2, int n3) {
        this.width = n2;
        this.height = n3;
    }

    public final void setBounds(int n2, int n3, int n4, int n5) {
        this.maxX = n3;
        this.minX = n2;
        this.maxY = n5;
        this.minY = n4;
    }

    public final void setTarget(Sprite gameObject) {
        this.target = gameObject;
    }

    /**
     * Puts the point (n2, n3), taken relative to the object when one is given, at the screen
     * centre: with a 240-wide screen, object x 500 and n2 0, the view x becomes 380 before
     * clamping.
     */
    public final void centerOn(Sprite gameObject, int n2, int n3) {
        this.target = gameObject;
        int n4 = Display2.getScreenWidth() >> 1;
        int n5 = Display2.getScreenHeight() >> 1;
        int n6 = n2 - n4;
        int n7 = n3 - n5;
        if (gameObject != null) {
            n6 += gameObject.getX();
            n7 += gameObject.getY();
        }
        this.setPositionClamped(n6, n7);
    }

    @Override
    public final boolean handleEvent(Event event) {
        return false;
    }

    public final int getViewHeight() {
        return this.height;
    }

    @Override
    protected final void update() {
        int n2;
        if (this.hasStatus(64)) {
            return;
        }
        int n3 = this.width;
        int n4 = this.height;
        if (this.target == null && MainGame.hero != null) {
            this.target = MainGame.hero;
        }
        if (this.target != null) {
            // The target lands at half the view size plus the offsets inside the view; this uses
            // the view size, while centerOn uses the screen size.
            this.setPositionClamped(this.target.getX() - (n3 >> 1) - this.offsetX, this.target.getY() - (n4 >> 1) - this.offsetY);
        }
        if (shakeState[0] <= 0) return;
        int frameDelta = MainGame.frameDelta;
        shakeState[0] = shakeState[0] - frameDelta;
        int[] nArray = shakeState;
        nArray[1] = nArray[1] + shakeState[5] * frameDelta;
        // On reaching a limit, the offset is pinned to it with the step's sign and the step
        // reverses; with the x limit of 0 that initShake sets, the x offset is reset to 0 on every
        // frame while shaking.
        if (Display2.absValue(shakeState[1]) >= Display2.absValue(shakeState[3])) {
            n2 = shakeState[5];
            shakeState[1] = n2 > 0 ? shakeState[3] : -shakeState[3];
            shakeState[5] = n2 * -1;
        }
        nArray = shakeState;
        nArray[2] = nArray[2] + shakeState[6] * frameDelta;
        if (Display2.absValue(shakeState[2]) >= Display2.absValue(shakeState[4])) {
            n2 = shakeState[6];
            shakeState[2] = n2 > 0 ? shakeState[4] : -shakeState[4];
            shakeState[6] = n2 * -1;
        }
        // The shake is applied through setXY, not through setPositionClamped.
        this.setXY(this.posX + shakeState[1], this.posY + shakeState[2]);
    }

    public final void setPositionClamped(int n2, int n3) {
        int n5 = n2;
        if (n2 < this.minX) {
            n5 = this.minX;
        } else if (n2 > this.maxX) {
            n5 = this.maxX;
        }
        n2 = n3;
        if (n3 < this.minY) {
            n2 = this.minY;
        } else if (n3 > this.maxY) {
            n2 = this.maxY;
        }
        super.setScreenPos(n5, n2);
    }
}
