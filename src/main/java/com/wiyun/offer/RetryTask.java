/*
 * When run, hands the stored type code to OfferManager2.handleResult; the offer list, key and
 * value given to the constructor are not passed on.
 */
package com.wiyun.offer;

final class RetryTask implements Runnable {
    private OfferList offerList;
    private final String key;
    private final String value;
    private final int type;

    RetryTask(OfferList offerList,
            String key,
            String value,
            int type) {
        this.offerList = offerList;
        this.key = key;
        this.value = value;
        this.type = type;
    }

    @Override
    public final void run() {
        OfferManager2.handleResult(type);
    }
}
