package com.wiyun.offer.event;

/**
 * An answer of the offer server: type 1 offers (data = List of data.Offer), 3 coin balance
 * (coins), 6 settings got (init); failed marks a request that got no answer, e carries its
 * message.
 */
public final class WYEvent {

    public int type;
    public boolean failed;
    public Object data;
    public int coins;
    public Object e;

    public WYEvent(int type, boolean failed) {
        this.type = type;
        this.failed = failed;
    }
}
