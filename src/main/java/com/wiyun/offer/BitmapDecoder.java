package com.wiyun.offer;

import android.content.res.Resources;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Small helpers of the offer SDK: sizes, numbers and the HTTP client.
 */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /** dip to pixels on this screen. */
    public static float dipToPx(float dip) {
        return dip * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Whether external storage is mounted writable. */
    public static boolean hasExternalStorage() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /** A header number such as Content-Length. */
    public static int d(String number) {
        return Integer.parseInt(number.trim());
    }

    /** An HTTP client with 20 s connect and read timeouts. */
    public static DefaultHttpClient createHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        return client;
    }
}
