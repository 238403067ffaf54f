package com.wiyun.game;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the WiYun game SDK facade (sign-in, community, leaderboards, achievements, cloud
 * saves and in-app billing; the service is not rebuilt). Scores, achievements and save uploads are
 * kept here; a purchase always answers unpaid (aq.b); the dashboard answers that the service is not
 * there.
 */
public final class i {

    private static Context context;
    private static String appKey;
    private static String secretKey;
    private static String version;
    private static aq listener;
    private static final Map<String, List<Integer>> scores = new HashMap<String, List<Integer>>();
    private static final Map<String, byte[]> saves = new HashMap<String, byte[]>();
    private static final Set<String> achievements = new LinkedHashSet<String>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private i() {
    }

    /** Init with the app's key, secret and version. */
    public static void a(Context ctx, String key, String secret, String appVersion, boolean landscape) {
        context = ctx;
        appKey = key;
        secretKey = secret;
        version = appVersion;
    }

    /** Sets the purchase listener. */
    public static void a(aq purchaseListener) {
        listener = purchaseListener;
    }

    /** Submits a score to a leaderboard. */
    public static void a(String leaderboardId, int score) {
        List<Integer> list = scores.get(leaderboardId);
        if (list == null) {
            list = new ArrayList<Integer>();
            scores.put(leaderboardId, list);
        }
        list.add(score);
    }

    /** Uploads save data under a blob id. */
    public static void a(String saveId, byte[] data) {
        saves.put(saveId, data == null ? null : data.clone());
    }

    /** Unlocks an achievement. */
    public static void b(String achievementId) {
        achievements.add(achievementId);
    }

    /** Buys a product: no billing service, so it answers unpaid. */
    public static void c(final String product) {
        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.b(product);
                }
            });
        }
    }

    /** Opens the community dashboard: the service is not there. */
    public static void g() {
        if (context != null) {
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, "\u793e\u533a\u670d\u52a1\u4e0d\u53ef\u7528", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
