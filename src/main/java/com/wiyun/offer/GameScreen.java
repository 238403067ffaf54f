package com.wiyun.offer;

import android.content.Intent;

import com.wiyun.offer.data.OfferParser;
import com.wiyun.offer.event.EventBus;
import com.wiyun.offer.event.WYEvent;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * The offer SDK's server settings (the offer server itself is not rebuilt): baseUrl comes from the
 * app's string resource wy_offer_base_url, which points at this machine. Requests run on their
 * own thread and answer through the EventBus.
 */
public final class GameScreen {

    public static String baseUrl;
    private static boolean sandbox;

    private GameScreen() {
    }

    public static boolean isSandbox() {
        return sandbox;
    }

    static void setSandbox(boolean on) {
        sandbox = on;
    }

    /**
     * Asks the server: "offers" answers a type 1 event with the offer list, "coins" a type 3 event
     * with the balance, "settings" a type 6 event and keeps the settings in OfferManager2.
     */
    public static void request(final String action) {
        final int type = "offers".equals(action) ? 1 : "coins".equals(action) ? 3 : 6;
        new Thread() {
            public void run() {
                WYEvent event = new WYEvent(type, false);
                try {
                    String body = get(action, null);
                    if (type == 1) {
                        event.data = OfferParser.parseOffers(body);
                    } else if (type == 3) {
                        event.coins = new JSONObject(body).getInt("coins");
                    } else {
                        OfferManager2.settings = new JSONObject(body);
                        // The offer wall's receiver shows the title once the settings are got.
                        OfferManager2.context.sendBroadcast(new Intent("com.wiyun.offer.ACTION_SETTINGS_GOT")
                            .setPackage(OfferManager2.context.getPackageName()));
                    }
                } catch (Exception e) {
                    event.failed = true;
                    event.e = e.getMessage();
                }
                EventBus.getInstance().post(event);
            }
        }.start();
    }

    /** Tells the server what the player did with an offer (e.g. "download", "launch"). */
    public static void reportAction(final String offerId, final String action) {
        new Thread() {
            public void run() {
                try {
                    get("action", "&offer_id=" + URLEncoder.encode(offerId, "UTF-8") + "&action=" + action);
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    private static String get(String path, String extra) throws Exception {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("/offer/").append(path)
            .append("?app_key=").append(URLEncoder.encode(ActivityHolder.getAppKey(), "UTF-8"))
            .append("&device_id=").append(ActivityHolder.getDeviceId())
            .append("&device_uuid=").append(ActivityHolder.getDeviceUuid());
        if (sandbox) {
            url.append("&sandbox=true");
        }
        if (extra != null) {
            url.append(extra);
        }
        DefaultHttpClient client = BitmapDecoder.createHttpClient();
        try {
            HttpResponse r = client.execute(new HttpGet(url.toString()));
            if (r.getStatusLine().getStatusCode() >= 300) {
                throw new Exception("HTTP " + r.getStatusLine().getStatusCode());
            }
            return EntityUtils.toString(r.getEntity(), "UTF-8");
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
