/*
 * Shows one offer at a time in a banner view, refreshed from the offers list that OfferManager2
 * keeps on disk. initOffers filters that list, writes it back, stores it in cachedOffers and
 * starts a BannerLoaderThread. loadOffer picks one offer at random and fills in its icons from a
 * file cache or over HTTP, then starts a BannerShowThread. showOffer places the offer in a new
 * AdContainer child and animates the change. The loading and animating flags, guarded by this
 * object's monitor in the synchronized parts, keep a new load from starting while one is in
 * progress. Attaching to a window registers the event listener and starts the refresh timer, and
 * detaching undoes both.
 */
package com.wiyun.offer;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.wiyun.offer.event.EventBus;
import com.wiyun.offer.event.WYEventListener;
import com.wiyun.offer.model.ClickStats;
import com.wiyun.offer.model.Offer;
import com.wiyun.offer.util.HashUtils;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The ad banner
 */
public class OfferBanner extends FrameLayout implements View.OnClickListener {
	/**
	 * True while a transition between the old and new container runs. It is set in showOffer and
	 * cleared by finishTransition, and initOffers starts no load while it is true.
	 */
	boolean animating;

	/**
	 * Child currently showing an offer. It stays null until the first offer is placed, and hasAd
	 * and getVisibility depend on that.
	 */
	AdContainer adContainer;

	/**
	 * Set when initOffers starts a load. It is cleared at the end of showOffer, or early when
	 * loadOffer gets an empty list.
	 */
	boolean loading;

	/**
	 * Seconds between refreshes; 0 means the refresh timer is off.
	 */
	private int refreshInterval;

	/**
	 * Non-null only while a BannerTimerTask is scheduled.
	 */
	private Timer refreshTimer;

	private boolean goneIfFail;

	/**
	 * 0 means unset, and showOffer then paints new containers black.
	 */
	private int backgroundColor = 0;

	/**
	 * 0 means unset, and showOffer then uses white for the points text.
	 */
	private int textColor;

	/**
	 * Offer built by loadOffer for showOffer to place. initOffers resets it to null when a new
	 * load starts.
	 */
	Offer currentOffer;

	/**
	 * Serialized offer list that initOffers left after filtering.
	 */
	String cachedOffers;

	private WYEventListener offerListener;

	/**
	 * 0 picks a random transition each time. 3 to 6 slide, 7 fades, and 1, 2 or any other value
	 * rotate the banner. The XML default is 1, and the field stays 0 when the view is built in
	 * code.
	 */
	int transitionType;

	private String appKey;

	private String secretKey;

	private boolean hidePoints;
	
	/**
	 * Only stored and exposed here; the XML default is true.
	 */
	private boolean hideDownIcon;
	
    /**
     * Passes null attributes, so the attribute block in the main constructor is skipped: nothing
     * is registered or loaded until the view is attached.
     */
    public OfferBanner(Context context) {
        this(context, null, 0);
    }

    public OfferBanner(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

	/**
	 * Applies base view settings and prunes the icon cache. When attributes are present, it also
	 * reads them and starts loading.
	 */
	public OfferBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.textColor = 0;
		this.cachedOffers = null;
		this.offerListener = new OfferEventListener(this);
        this.setFocusable(true);
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        this.setClickable(true);
        // Cache files older than 86400000 ms (24 hours) are deleted. listFiles returns null when
        // the directory is missing, which skips the loop.
        File dir = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/");
        final File[] fs = dir.listFiles();
        if (fs != null) {
        	final long now = System.currentTimeMillis();
        	// drop cached files older than one day
        	for (File f : fs) {
        		if ((now - f.lastModified()) > 86400000L) {
        			f.delete();
        		}
        	}
        }
        if (attrs != null) {
        	// Custom attributes are looked up in the app's own resource namespace, built from its
        	// package name.
        	final String ns = "http://schemas.android.com/apk/res/" + context.getPackageName();
        	// A value of 0 is treated as absent, so XML cannot set the color 0 this way.
        	final int textColor = attrs.getAttributeUnsignedIntValue(ns, "textColor", 0);
        	final int backgroundColor = attrs.getAttributeUnsignedIntValue(ns, "backgroundColor", 0);
        	if (textColor != 0) {
        		this.setTextColor(textColor);
        	}
        	if (backgroundColor != 0) {
        		this.setBackgroundColor(backgroundColor);
        	}
            // setRefreshInterval clamps the value and starts the timer when it is positive.
            int i = attrs.getAttributeIntValue(ns, "refreshInterval", 0);
            this.setRefreshInterval(i);
            // Falls back to the current value, which is false on a new view.
            this.setGoneIfFail(attrs.getAttributeBooleanValue(ns, "goneIfFail", isGoneIfFail()));
            this.transitionType = attrs.getAttributeIntValue(ns, "transition", 1);
            this.appKey = attrs.getAttributeValue(ns, "appKey");
            this.secretKey = attrs.getAttributeValue(ns, "secretKey");
            this.hidePoints = attrs.getAttributeBooleanValue(ns, "hidePoints", false);
            this.hideDownIcon = attrs.getAttributeBooleanValue(ns, "hideDownIcon", true);
            // Only the XML path registers the listener and loads offers from inside the
            // constructor.
            this.initAdView(context, appKey, secretKey);
        }
	}

    /**
     * Unlike the one-argument constructor, this one registers the listener, initializes
     * OfferManager2 and loads right away.
     */
    public OfferBanner(Context context, String appKey, String secretKey) {
        this(context);
        EventBus.getInstance().addListener(this.offerListener);
        OfferManager2.init(context, appKey, secretKey);
		initOffers();
    }

    /**
     * Picks a random offer from the given list, loads its icons and then shows it.
     */
    void loadOffer(String offers) {
        try {
            // An empty list clears loading and returns without starting BannerShowThread, so
            // showOffer is not reached.
            List<Offer> list = BitmapDecoder.parseOffers(offers);
            // The currency name is appended to the points text; it is empty when app info or its
            // currency name is missing.
            String currency = OfferManager2.getAppInfo() != null
                    && !TextUtils.isEmpty(OfferManager2.getAppInfo().getCurrencyName())
                    ? OfferManager2.getAppInfo().getCurrencyName() : "";
            if (list.size() <= 0) {
                loading = false;
                return;
            }
            // avoid showing the same offer again when there is another one
            Offer picked;
            // Draws again while the pick matches the shown offer's id and there is more than one
            // offer. For example, with 3 offers a random value of 0.7 gives index (int)(2.1) = 2.
            // A list of one is accepted even if it repeats the shown offer.
            do {
                picked = list.get((int) (Math.random() * list.size()));
            } while (list.size() > 1 && adContainer != null
                    && picked.getId().equals(adContainer.getOffer().getId()));
            // Builds a fresh Offer with displayMode 2, copying the picked fields. Its text is the
            // "activate" and "earn" strings followed by the points and currency.
            currentOffer = new Offer();
            currentOffer.displayMode = 2;
            currentOffer.setName(picked.getName());
            currentOffer.icon = null;
            currentOffer.setIconUrl(picked.getIconUrl());
            currentOffer.setUrl(picked.getUrl());
            currentOffer.setDescription(picked.getDescription());
            currentOffer.text = ResourceStrings.getString("activate") + ResourceStrings.getString("earn")
                    + picked.getPoints() + currency;
            currentOffer.downIconUrl = "";
            currentOffer.setId(picked.getId());
            currentOffer.setSize(picked.getSize());
            currentOffer.setOfferType(picked.getOfferType());
            currentOffer.setPoints(picked.getPoints());
            currentOffer.setPackageName(picked.getPackageName());
            DefaultHttpClient client = null;
            // The icon's cache file is named by the hex digest of its URL. A readable, decodable
            // file avoids the download.
            if (!TextUtils.isEmpty(currentOffer.getIconUrl())) {
                byte[] data = BitmapDecoder.readBytes(new File(Environment.getExternalStorageDirectory(),
                        ".wiyun/wioffer/" + HashUtils.toHex(HashUtils.digest(currentOffer.getIconUrl()))));
                if (data != null) {
                    currentOffer.icon = BitmapDecoder.decodeBitmap(data, data.length);
                }
                try {
                    if (currentOffer.icon == null) {
                        client = BitmapDecoder.createHttpClient();
                        HttpResponse response = client.execute(new HttpGet(BitmapDecoder.resolveUrl(currentOffer.getIconUrl())));
                        // Only status codes below 300 are accepted. Bytes are written to the cache
                        // only if they decode to a bitmap, so the cache holds images that decode.
                        if (response.getStatusLine().getStatusCode() < 300) {
                            byte[] downloaded = BitmapDecoder.readResponse(response);
                            currentOffer.icon = BitmapDecoder.decodeBitmap(downloaded, downloaded.length);
                            if (currentOffer.icon != null) {
                                BitmapDecoder.writeBytes(new File(Environment.getExternalStorageDirectory(),
                                        ".wiyun/wioffer/" + HashUtils.toHex(HashUtils.digest(currentOffer.getIconUrl()))), downloaded);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Log.e("OfferKit", "Exception getting a new icon from server.", e);
                } catch (Exception e) {
                    Log.e("OfferKit", "Exception getting a new icon from server.", e);
                } finally {
                    // The HTTP client's connections are shut down after each attempt.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
            // Same cache-then-download path as the icon, applied to the down icon.
            if (!TextUtils.isEmpty(currentOffer.downIconUrl)) {
                byte[] data = BitmapDecoder.readBytes(new File(Environment.getExternalStorageDirectory(),
                        ".wiyun/wioffer/" + HashUtils.toHex(HashUtils.digest(currentOffer.downIconUrl))));
                if (data != null) {
                    currentOffer.downIcon = BitmapDecoder.decodeBitmap(data, data.length);
                }
                try {
                    if (currentOffer.downIcon == null) {
                        client = BitmapDecoder.createHttpClient();
                        HttpResponse response = client.execute(new HttpGet(BitmapDecoder.resolveUrl(currentOffer.downIconUrl)));
                        if (response.getStatusLine().getStatusCode() < 300) {
                            byte[] downloaded = BitmapDecoder.readResponse(response);
                            currentOffer.downIcon = BitmapDecoder.decodeBitmap(downloaded, downloaded.length);
                            if (currentOffer.downIcon != null) {
                                BitmapDecoder.writeBytes(new File(Environment.getExternalStorageDirectory(),
                                        ".wiyun/wioffer/" + HashUtils.toHex(HashUtils.digest(currentOffer.downIconUrl))), downloaded);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Log.e("OfferKit", "Exception getting a new down icon from server.", e);
                } catch (Exception e) {
                    Log.e("OfferKit", "Exception getting a new down icon from server.", e);
                } finally {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
            // Display is handed to a separate thread once the icons are resolved.
            new BannerShowThread(this).start();
        } catch (Exception e) {
            Log.e("OfferKit", "Unhandled exception getting a offer.", e);
        }
    }

    /**
     * Clears the transition flag so the next initOffers call may load again.
     */
    void finishTransition() {
        animating = false;
    }

    /**
     * Puts the loaded offer into the banner, animating the change when visible.
     */
    void showOffer() {
        // Makes an existing container visible before anything else.
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (currentOffer != null) {
            // Same monitor as the synchronized initOffers and updateRefreshTimer.
            synchronized (this) {
                // With no container yet, the whole banner fades in instead of running a
                // transition.
                boolean first = adContainer == null;
                AdContainer container = new AdContainer(getContext(), currentOffer);
                container.setBanner(this);
                // Unset colors (0) fall back to black background and white points text.
                int bgColor = getBackgroundColor();
                int containerBgColor = bgColor == 0 ? Color.BLACK : bgColor;
                int fgColor = getTextColor();
                int containerFgColor = fgColor == 0 ? Color.WHITE : fgColor;
                container.setBackgroundColor(containerBgColor);
                container.setPointsColor(containerFgColor);
                // Uses the view's real visibility, not the overridden getVisibility that reports
                // GONE when there is no ad.
                int visibility = super.getVisibility();
                container.setVisibility(visibility);
                try {
                    // The new container is added before any animation, so old and new are both
                    // children during a transition.
                    addView(container);
                    if (visibility == View.VISIBLE) {
                        if (first) {
                            adContainer = container;
                            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
                            // Fades the banner from transparent to opaque over 350 ms.
                            animation.setDuration(350L);
                            animation.startNow();
                            animation.setFillAfter(true);
                            animation.setInterpolator(new AccelerateInterpolator());
                            startAnimation(animation);
                        } else if (!animating) {
                            animating = true;
                            int transition = transitionType;
                            // 0 means a random transition
                            if (transition == 0) {
                                // Maps uptime seconds to 1..7. For example, 12345 s gives 12345 %
                                // 7 = 4, so transition 5.
                                transition = Math.abs((int) (SystemClock.uptimeMillis() / 1000L)) % 7 + 1;
                            }
                            switch (transition) {
                                // Slides use RELATIVE_TO_SELF units, where 1.0 is the view's own
                                // width or height. 3 moves the old container right with the new
                                // one entering from the left, and 4 is the mirror. 5 moves the old
                                // one down with the new one entering from above, and 6 is the
                                // mirror.
                                case 3:
                                case 4:
                                case 5:
                                case 6: {
                                    TranslateAnimation outAnimation;
                                    TranslateAnimation inAnimation;
                                    switch (transition) {
                                        case 3:
                                            outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
                                            inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
                                            break;
                                        case 4:
                                            outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
                                            inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
                                            break;
                                        case 5:
                                            outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
                                            inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
                                            break;
                                        case 6:
                                            outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
                                            inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
                                            break;
                                        default:
                                            outAnimation = null;
                                            inAnimation = null;
                                            break;
                                    }
                                    outAnimation.setDuration(700L);
                                    outAnimation.setFillAfter(true);
                                    outAnimation.setInterpolator(new DecelerateInterpolator());
                                    inAnimation.setDuration(700L);
                                    inAnimation.setFillAfter(true);
                                    inAnimation.setInterpolator(new DecelerateInterpolator());
                                    // Only the incoming animation gets the listener, which
                                    // receives the banner and the new container.
                                    inAnimation.setAnimationListener(new SlideTransitionListener(this, container));
                                    adContainer.startAnimation(outAnimation);
                                    container.startAnimation(inAnimation);
                                    break;
                                }
                                // Old container fades out while the new one fades in, both over
                                // 700 ms.
                                case 7: {
                                    AlphaAnimation outAnimation = new AlphaAnimation(1.0F, 0.0F);
                                    outAnimation.setDuration(700L);
                                    outAnimation.setFillAfter(true);
                                    outAnimation.setInterpolator(new AccelerateInterpolator());
                                    AlphaAnimation inAnimation = new AlphaAnimation(0.0F, 1.0F);
                                    inAnimation.setDuration(700L);
                                    inAnimation.setFillAfter(true);
                                    inAnimation.setInterpolator(new AccelerateInterpolator());
                                    inAnimation.setAnimationListener(new FadeTransitionListener(this, container));
                                    adContainer.startAnimation(outAnimation);
                                    container.startAnimation(inAnimation);
                                    break;
                                }
                                // Rotation hides the new container and turns the whole banner from
                                // 0 to -90 degrees around its center. Depth is -0.4 times the
                                // height for type 2 and the width otherwise; a width of 320 gives
                                // -128. The listener receives the transition number.
                                default: {
                                    container.setVisibility(View.GONE);
                                    float centerX = getWidth() / 2.0F;
                                    float centerY = getHeight() / 2.0F;
                                    float depth = -0.4F * (transition == 2 ? getHeight() : getWidth());
                                    Rotate3dAnimation rotation = new Rotate3dAnimation(0.0F, -90.0F, centerX, centerY, depth, true, transition != 2);
                                    rotation.setDuration(700L);
                                    rotation.setFillAfter(true);
                                    rotation.setInterpolator(new AccelerateInterpolator());
                                    rotation.setAnimationListener(new RotateTransitionListener(this, container, transition));
                                    startAnimation(rotation);
                                    break;
                                }
                            }
                        }
                    } else {
                        // When the banner is not visible, the swap happens without animation: the
                        // old view is removed, its offer recycled and the new container kept.
                        if (adContainer != null) {
                            removeView(adContainer);
                        }
                        if (adContainer != null && adContainer.getOffer() != null) {
                            adContainer.getOffer().recycle();
                        }
                        adContainer = container;
                    }
                } catch (Exception e) {
                    Log.e("OfferKit", "Unhandled exception placing AdContainer into OfferBanner.", e);
                }
            }
        } else if (adContainer != null && adContainer.getParent() == null) {
            addView(adContainer);
        }
        // Every path through showOffer ends with loading cleared.
        loading = false;
    }

	/**
     * Runs the task to refresh the banner at given seconds rate.
     * @param active If true, start the task, otherwise, stop it.
     */
    protected final void updateRefreshTimer(boolean active) {
        synchronized (this) {
            // Nothing is scheduled when the interval is 0. An existing timer is kept, so repeated
            // activation does not add tasks.
            if (active && this.refreshInterval > 0) {
                if (this.refreshTimer == null) {
                    this.refreshTimer = new Timer();
                    // The first run comes after one interval, then once per interval, in
                    // milliseconds; 60 seconds gives 60000.
                    this.refreshTimer.schedule(new BannerTimerTask(this),
                            this.refreshInterval * 1000, this.refreshInterval * 1000);
                }
            }
            else {
                // Cancelling and nulling lets a later call schedule a fresh timer.
                if (this.refreshTimer != null) {
                    this.refreshTimer.cancel();
                    this.refreshTimer = null;
                }
            }
        }
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getRefreshInterval() {
        return this.refreshInterval;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getTransitionType() {
        return this.transitionType;
    }

	@Override
	public int getVisibility() {
		// Reports GONE when no ad has been placed and goneIfFail is set; otherwise reports the
		// real visibility.
		return hasAd() ? super.getVisibility() : goneIfFail ? View.GONE : super
				.getVisibility();
	}

	public boolean hasAd() {
		return adContainer != null;
	}

    /**
     * Registers the event listener, initializes OfferManager2 with the keys, then starts a load.
     */
    public void initAdView(Context ctx, String appKey, String secretKey) {
        EventBus.getInstance().addListener(this.offerListener);
        OfferManager2.init(ctx, appKey, secretKey);
		initOffers();
    }

	public synchronized void initOffers() {
		// Does nothing until OfferManager2 has app info.
		if (OfferManager2.getAppInfo() != null) {
			// A call during a load or transition starts nothing and clears loading, so a later
			// call can load once no transition is running.
			if (loading || animating) {
				loading = false;
			} else {
				currentOffer = null;
				loading = true;
				try {
					// A missing offers file only logs a debug message.
					if (OfferManager2.offersFile.exists()) {
						byte[] buffer = BitmapDecoder.readBytes(OfferManager2.offersFile);
						String content = buffer != null ? BitmapDecoder.decodeString(buffer)
								: null;
						if (!TextUtils.isEmpty(content)) {
							List<Offer> ll = BitmapDecoder.parseOffers(content);
							int size = ll.size();
							String packageName = OfferManager2.getContext().getPackageName();
							// Walks backwards so removing an entry does not shift entries not yet
							// visited.
							int i = size - 1;
							// drop our own app, clicked offers and already installed apps
							while (i >= 0) {
								Offer o = ll.get(i);
								// Drops offers for this app itself and offers already clicked.
								if (packageName.equals(o.getPackageName())) {
									ll.remove(i);
								} else if (ClickStats.isClicked(o.getId())) {
									ll.remove(i);
								} else if (o.getOfferType() <= 2
										&& OfferManager2.isInstalled(o.getPackageName())) {
									ll.remove(i);
								}
								i--;
							}
							String serialized = Offer.serialize(ll);
							// Only a non-empty result is written back to the offers file, while
							// cachedOffers takes whatever was serialized.
							if (serialized != null && !"".equals(serialized)) {
								BitmapDecoder.writeString(OfferManager2.offersFile, serialized);
							}
							cachedOffers = serialized;
							// The loader thread receives this banner.
							BannerLoaderThread loader = new BannerLoaderThread(
									this);
							loader.start();
						}
					} else {
						OfferConfig.debug("offers");
					}
				} catch (Exception e) {
					Log.e("OfferKit", ResourceStrings.getString("failed_get_offers"));
				}
			}
		}
    }

    public boolean isGoneIfFail() {
        return this.goneIfFail;
    }

	public boolean isHideDownIcon() {
		return hideDownIcon;
	}

	public boolean isHidePoints() {
		return hidePoints;
	}

	@Override
	protected void onAttachedToWindow() {
		// Registers the listener and connectivity tracking, starts the timer if an interval is
		// set, then loads.
		super.onAttachedToWindow();
		EventBus.getInstance().addListener(offerListener);
		ConnectivityState.register(getContext());
		updateRefreshTimer(true);
		initOffers();
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	protected void onDetachedFromWindow() {
        // Detaching reverses attachment, and stopping the timer keeps refreshes from firing
        // afterwards.
        ConnectivityState.unregister();
		EventBus.getInstance().removeListener(offerListener);
		updateRefreshTimer(false);
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}
	
    @Override
	public void setBackgroundColor(int color) {
    	// The color is stored so later containers get it in showOffer, and it is also applied to
    	// the current one.
    	super.setBackgroundColor(color);
    	this.backgroundColor = color;
    	final AdContainer ad = this.adContainer;
    	if (ad != null) {
    		ad.setBackgroundColor(color);
    	}
    	invalidate();
    }

    /**
     * Sets whether this OfferBanner hides when failing to get ads.
     */
    public void setGoneIfFail(boolean goneIfFail) {
        this.goneIfFail = goneIfFail;
    }

	public void setHideDownIcon(boolean hideDownIcon) {
		this.hideDownIcon = hideDownIcon;
	}

	/**
	 * Sets whether the free points message is hidden.
	 */
	public void setHidePoints(boolean hidePoints) {
		this.hidePoints = hidePoints;
	}

    public void setRefreshInterval(int seconds) {
        // Values of 0 or below turn refreshing off. Values from 1 to 59 are kept but logged as a
        // warning.
        if (seconds <= 0) {
            seconds = 0;
        }
        else if (seconds < 60) {
            OfferConfig.warn("OfferBanner.setRefreshInterval(" + seconds + ") seconds must be >= 60" );
        }

        // A changed value cancels the running timer so the new period takes effect. For example,
        // going from 120 to 300 reschedules at 300000 ms. An unchanged value leaves the timer
        // running.
        if (seconds != this.refreshInterval) {
            updateRefreshTimer(false);
        }
        this.refreshInterval = seconds;

        if (seconds == 0) {
            updateRefreshTimer(false);
        }
        else {
            updateRefreshTimer(true);
        }
    }

    public void setTextColor(int textColor) {
        // Stored for later containers, and applied to the current container's points text.
        this.textColor = textColor;
        final AdContainer ad = this.adContainer;
        if (ad != null) {
            ad.setPointsColor(textColor);
        }
        invalidate();
    }

    public void setTransitionType(int transitionType) {
        // Takes effect at the next change made by showOffer.
        this.transitionType = transitionType;
    }

    @Override
	public void setVisibility(int visibility) {
        // Nothing happens when the real visibility is unchanged. Otherwise each child gets the new
        // value before the banner itself does.
        if (super.getVisibility() != visibility) {
            synchronized (this) {
            	final int childCount = getChildCount();
            	for (int i = 0; i < childCount; i++) {
            		getChildAt(i).setVisibility(visibility);
            	}
                super.setVisibility(visibility);
            }
        }
    }
}
