/*
 * Runs OfferBanner.loadOffers on a separate thread, passing it the banner's own cachedOffers.
 */
package com.wiyun.offer;

final class BannerLoaderThread extends Thread {
	
	private OfferBanner banner;
	
	BannerLoaderThread(OfferBanner banner) {
		this.banner = banner;
	}
	
	@Override
	public final void run() {
		banner.loadOffers(banner.cachedOffers);
	}
}
