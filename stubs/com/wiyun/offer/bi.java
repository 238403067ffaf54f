package com.wiyun.offer;

/**
 * Stand-in for the WiYun offer SDK's coin callback base (the offer-wall service is not rebuilt).
 * ax answers through these: a(int) coins earned on the wall, a(String) balance query failed,
 * b(int) balance, b(String) award failed, c(int) coins awarded, c(String) spending failed,
 * d(int) coins spent.
 */
public abstract class bi {

    public bi() {
    }

    public abstract void a(int amount);

    public abstract void a(String reason);

    public abstract void b(int amount);

    public abstract void b(String reason);

    public abstract void c(int amount);

    public abstract void c(String reason);

    public abstract void d(int price);
}
