package com.wiyun.game;

/**
 * Stand-in for the WiYun game SDK's purchase callback base (the community and billing service is
 * not rebuilt): a(product) reports a completed purchase, b(product) a failed one.
 */
public abstract class aq {

    public aq() {
    }

    public abstract void a(String product);

    public abstract void b(String product);
}
