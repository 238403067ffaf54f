/*
 * Hosts the offer wall: a header bar with a back button, a title and a progress/status slot sits
 * above a WebView whose page talks to the activity through the wioffer JavaScript bridge. onCreate
 * builds the views, registers the broadcast receiver and reads the keys from the launching intent.
 * When settings already exist it loads the offer page; otherwise the page loads when event type 6
 * arrives. Bridge methods are called off the UI thread, so UI work is posted with runOnUiThread,
 * and replies reach the page through sendJsResponse as javascript: URLs. currentOffer tracks the
 * APK being downloaded, so a second download click only shows a toast.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.offer.data.ClickStats;
import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.OfferParser;
import com.wiyun.offer.event.EventBus;
import com.wiyun.offer.event.WYEvent;
import com.wiyun.offer.event.WYEventListener;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Serves as click listener for the header button and as EventBus listener for coin, settings and
 * offer-list events.
 */
public class OfferList extends Activity implements View.OnClickListener, WYEventListener {

    /**
     * Taken from the launching intent in onCreate; if either key is empty the activity finishes.
     */
    private String appKey;
    private String secretKey;
    private boolean sandbox;

    WebView webView;
    ProgressBar progressBar;
    TextView titleText;
    TextView statusText;
    private LinearLayout headerBar;

    /**
     * Offer whose APK is being downloaded, read from ApkDownloader in onCreate and onStart. While
     * it is non-null, click_offer refuses to start another download.
     */
    Offer currentOffer;

    @JavascriptInterface
    public void show_dialog(String content, String url, String yes, String no) {
        if (content != null) {
            show_dialog(content, url, yes, no, "show_dialog");
        }
    }

    /**
     * Posts AlertRunnable on the UI thread with the no label before the yes label and then the
     * target url. Null content shows nothing.
     */
    @JavascriptInterface
    public void show_dialog(String content, String url, String yes, String no, String callback) {
        if (content != null) {
            runOnUiThread(new AlertRunnable(this, null, content, no, yes, url));
        }
    }

    @JavascriptInterface
    public void show_info(final String msg) {
        if (msg != null) {
            runOnUiThread(new ToastRunnable(this, msg));
        }
    }

    /**
     * ActivityNotFoundException is swallowed so a url from the page with no matching app does not
     * throw back into the JavaScript call.
     */
    @JavascriptInterface
    public void start_app(final String url) {
    	try {
    		OfferManager2.startApp(url);
    	} catch (ActivityNotFoundException e) {
    	}
    }

    /**
     * Click-limit example: with a limit of 5 and ClickStats already at 5, a toast shows and
     * nothing else happens. A limit of 0 or less turns the check off.
     */
    @JavascriptInterface
    public void click_offer(String offerId, String clickUrl, String apkUrl,
            String offerName, String commission, int version, String packageName) {

        if (offerId != null) {
            int dailyHourLimit = OfferManager2.getClickLimit();
            if (dailyHourLimit > 0 && ClickStats.getClickCount() >= dailyHourLimit) {
                Toast.makeText(OfferList.this, ResourceStrings.getLocalizedString("exceed_limit"), Toast.LENGTH_SHORT).show();
                return;
            }
            Offer offer = new Offer();
            offer.setId(offerId);
            offer.setClickUrl(clickUrl);
            offer.setPackageName(packageName);
            offer.setApkUrl(apkUrl);
            offer.setValue(OfferParser.parseValue(offerName));
            offer.setCommission(OfferParser.parseCommission(commission));
            offer.setVersion(version);
            // Store links open the market directly and are recorded as a pending offer, a click
            // and a download action, but only when the parsed commission is above zero. Other urls
            // go through the downloader tasks.
            if (apkUrl.startsWith("market")) {
                if (OfferParser.parseCommission(commission) > 0) {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(Uri.parse(apkUrl));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);

                    OfferManager2.addPendingOffer(offer);
                    ClickStats.addClick(offerId, 1);
                    GameScreen.reportAction(offerId, "download");
                }
            } else {
                // While currentOffer is set, the page gets a toast instead of a second
                // StartDownloadTask.
                if (currentOffer != null) {
                    runOnUiThread(new DownloadingToast(OfferList.this));
                } else {
                    runOnUiThread(new StartDownloadTask(OfferList.this, offer));
                }
            }
        }
    }

	@JavascriptInterface
	public void download(String apkUrl) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse(apkUrl));
			startActivity(it);
		} catch (Exception e) {
		}
	}

    /**
     * The reply is quoted, for example javascript:wioffer_response('is_app_installed',200,'true').
     */
    @JavascriptInterface
    public void is_app_installed(String packageName) {
        sendJsResponse("is_app_installed", OfferManager2.isAppInstalled(packageName) ? "true" : "false", false);
    }

    /**
     * RetryTask is posted on the Activity held by OfferManager2, not on this one, and is skipped
     * when that context is null or not an Activity.
     */
    @JavascriptInterface
    public void offer_complete(final String offerId, final String name, final int version) {
        if (offerId != null) {
            Context context = OfferManager2.getContext();
            if (context != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(new RetryTask(OfferList.this, offerId, name, version));
            }
        }
    }

    private boolean offersLoaded;

    /**
     * Forwards the page's request only after onCreate has set offersLoaded. A successful type 1
     * event sends the offer list to the page under the offers callback.
     */
    @JavascriptInterface
    public void offers() {
        if (offersLoaded) {
            GameScreen.request("offers");
        }
    }
    
    /**
     * The receiver is registered before the key check in onCreate, so it is registered here even
     * when onCreate finished early. Clearing the clients stops WebView callbacks into the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
    	unregisterReceiver(eventReceiver);
    	
    	EventBus.getInstance().removeListener(this);
    	
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        super.onDestroy();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because the framework only accepts window features
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(mainLayout);
        
        headerBar = new LinearLayout(this);
        headerBar.setBackgroundColor(0xff345579);
        headerBar.setOrientation(LinearLayout.HORIZONTAL);
        headerBar.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        headerBar.setPadding(5, 5, 5, 2);
        mainLayout.addView(headerBar, lp);

        // onClick matches id 1000 to go back in the WebView history, or to finish when there is no
        // history.
        Button backButton = new Button(this);
        backButton.setText(ResourceStrings.getLocalizedString("back"));
        backButton.setOnClickListener(this);
        backButton.setId(1000);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        headerBar.addView(backButton, lp);

        titleText = new TextView(this);
        titleText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        titleText.setText(OfferManager2.getTitle());
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        lp.weight = 1.0f;
        lp.leftMargin = (int) BitmapDecoder.dipToPx(5.0f);
        headerBar.addView(titleText, lp);
        
        FrameLayout rightFrame = new FrameLayout(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) BitmapDecoder.dipToPx(17.0f);
        headerBar.addView(rightFrame, lp);

        statusText = new TextView(this);
        statusText.setTextAppearance(this, android.R.style.TextAppearance_Small);
        statusText.setVisibility(View.INVISIBLE);
        statusText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams zlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        zlp.gravity = Gravity.CENTER;
        rightFrame.addView(statusText, zlp);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        zlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        zlp.gravity = Gravity.CENTER;
        rightFrame.addView(progressBar, zlp);
        progressBar.setVisibility(View.VISIBLE);
        
        webView = new WebView(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        lp.weight = 1.0f;
        mainLayout.addView(webView, lp);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setMapTrackballToArrowKeys(false);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(false);
        
        // setDomStorageEnabled is looked up by reflection, so a platform without it only throws
        // here, and the Throwable is ignored.
        if (Build.VERSION.SDK_INT > 6) {
	        try {
	            Method setDomStorageEnabled = ws.getClass().getMethod("setDomStorageEnabled", new Class[] { Boolean.TYPE });
	            if (setDomStorageEnabled != null) {
	                setDomStorageEnabled.invoke(ws, new Object[] { Boolean.TRUE });
	            }
	        } catch (Throwable ex) {
	        }
        }

        webView.setWebViewClient(new OfferListWebViewClient(this));
        // The page calls the @JavascriptInterface methods of this activity through the global
        // object named wioffer.
        webView.addJavascriptInterface(this, "wioffer");
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_START");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
        filter.addAction("com.wiyun.offer.ACTION_RELOAD");
        filter.addAction("com.wiyun.offer.ACTION_SETTINGS_GOT");
        // Registered as not exported, so broadcasts of these six actions from other apps do not
        // reach OfferReceiver.
        registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        Intent intent = getIntent();
        appKey = intent.getStringExtra("app_key");
        secretKey = intent.getStringExtra("secret_key");
        sandbox = intent.getBooleanExtra("sandbox", false);
        // Without both keys the activity closes before any listener is added or any page is
        // loaded.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            finish();
        } else {
            EventBus.getInstance().addListener(this);

            // If settings are not fetched yet, the page is loaded later by the successful type 6
            // event in onWYEvent.
            if (OfferManager2.getSettings() != null) {
                loadUrl(buildOfferUrl());

                if (!OfferManager2.isStarted()) {
                    OfferManager2.start();
                }
            }

            currentOffer = ApkDownloader.getCurrentOffer();

            // OfferManager2 is set up only when no app key is held yet, so an existing setup keeps
            // its keys and sandbox flag.
            if (TextUtils.isEmpty(ActivityHolder.getAppKey())) {
            	OfferManager2.init(getApplicationContext(), appKey, secretKey);
            	
            	OfferManager2.setSandbox(sandbox);
            }

            // calls with null arguments have no effect
            show_dialog(null, null, null, null);
            show_dialog(null, null, null, null, null);
            show_info(null);
            click_offer(null, null, null, null, null, 0, null);
            offer_complete(null, null, 0);
            offers();

            // Set last, so offers() ignores calls until onCreate is done.
            offersLoaded = true;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (GameScreen.isSandbox()) {
            Toast.makeText(this, "Currently running in sandbox mode", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
        // Picks up a download started while the activity was stopped. A null result leaves the old
        // currentOffer in place.
        Offer offer = ApkDownloader.getCurrentOffer();
        if (offer != null) {
            currentOffer = offer;
        }
    }
    
    public void onClick(View v) {
    	switch (v.getId()) {
    	case 1000:
    	{
    		if (webView.canGoBack()) {
    			webView.goBack();
    		} else {
    			finish();
    		}
    		break;
    	}
    	// Id 1001 cancels the running APK download through ApkDownloader.
    	case 1001:
        {
            ApkDownloader.cancelDownload();
            break;
        }
    	}
    }

    private BroadcastReceiver eventReceiver = new OfferReceiver(this);


	/**
	 * Type 3 updates the coins unless it failed. Type 6 loads the page and starts OfferManager2,
	 * or finishes on failure. Type 1 passes the offer list to the page as raw JSON. Other types
	 * are ignored.
	 */
	public void onWYEvent(WYEvent event) {
		switch (event.type) {
		case 3: {
			if (event.failed) return;
			runOnUiThread(new CoinsUpdater(this, event));
			break;
		}
		case 6: {
			if (event.failed) {
				runOnUiThread(new InitFailedFinish(this));
				return;
			}		
			loadUrl(buildOfferUrl());

	        if (!OfferManager2.isStarted()) {
	            OfferManager2.start();
	        }
			break;
		}
		case 1: {
            if (event.failed) {
                runOnUiThread(new LoadFailedFinish(this));
            } else {
            	// If the List cast or Offer.toJson throws, LoadFailedFinishAlt handles it instead
            	// of a reply to the page.
            	try {
            		sendJsResponse("offers", Offer.toJson((List<Offer>) event.data), true);
            	} catch (Exception e) {
            		runOnUiThread(new LoadFailedFinishAlt(this));
            	}
            }
			break;
		}
		}
	}
	
	/**
	 * Builds javascript:wioffer_response('cb',200,data) and loads it on the UI thread. With
	 * isJsData true the data goes in as it is, as for the JSON offer list; with false it is
	 * wrapped in single quotes, for example 'false'.
	 */
	final void sendJsResponse(final String jsCallback, final String jsData, final boolean isJsData) {
        StringBuilder url = new StringBuilder();

        url.append("javascript:wioffer_response('")
        	.append(jsCallback)
        	.append("',")
        	.append(200)
        	.append(",")
        	.append(isJsData ? "" : "'")
        	.append(jsData)
        	.append(isJsData ? "" : "'")
        	.append(")");
        runOnUiThread(new LoadUrlRunnable(this, url));
	}

	/**
	 * With baseUrl B, key K, device id D and uuid U, the result is
	 * B/offer/page?app_key=K&device_id=D&device_uuid=U.
	 */
	private String buildOfferUrl() {
		StringBuilder url = new StringBuilder();
        url.append(GameScreen.baseUrl).append("/offer/page?app_key=").append(appKey)
        	.append("&device_id=").append(ActivityHolder.getDeviceId())
        	.append("&device_uuid=").append(ActivityHolder.getDeviceUuid());
        return url.toString();
	}

	void loadUrl(final String url) {
		webView.loadUrl(url);
	}

	/** A link on the page was followed: the progress shows instead of the coins until it loads. */
	void onLinkClicked() {
		// The progress bar and statusText share one FrameLayout slot in the header, so showing one
		// hides the other.
		progressBar.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.INVISIBLE);
	}
}
