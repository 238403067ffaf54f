package com.wiyun.offer.event;

/**
 * Told every event posted on the EventBus.
 */
public interface WYEventListener {

    void onWYEvent(WYEvent event);
}
