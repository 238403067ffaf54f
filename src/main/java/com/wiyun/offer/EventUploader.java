/*
 * Background thread that reports one named event to OfferManager.eventUrl as a UTF-8 form POST,
 * built from the shared request parameters plus the event name. When the reply status is below 300
 * and the event is launched, it sets n to 1 in the notice database's na table for rows whose ap
 * matches this app id. Network, database and close errors are all swallowed, so the caller learns
 * nothing of failure.
 */
package com.wiyun.offer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class EventUploader extends Thread {
    private final String eventName;
    private final String appId;

    EventUploader(String eventName, String appId) {
        this.eventName = eventName;
        this.appId = appId;
    }

    @Override
    public final void run() {
        final DefaultHttpClient httpClient = OfferManager.createHttpClient();
        try {
            final List<NameValuePair> params = OfferManager.buildRequestParams();
            params.add(new BasicNameValuePair("event", eventName));
            final HttpPost httpPost = new HttpPost(OfferManager.eventUrl);

            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

            final HttpResponse response = httpClient.execute(httpPost);

            // Any status under 300 counts as success: 200 or 204 proceeds, while 302 or 404 skips
            // the update.
            if (response.getStatusLine().getStatusCode() < 300) {
                if ("launched".equals(eventName)) {
                    final String aid = appId;
                    final SQLiteDatabase db = NoticeDatabase.openDatabase();
                    if (db != null) {
                        final StringBuilder queryClause = new StringBuilder();

                        queryClause.append("ap").append("=?");

                        try {
                            final ContentValues values = new ContentValues();

                            // mark the app as launched
                            values.put("n", 1);
                            // String.valueOf turns a null appId into the four-letter text null
                            // rather than passing a null argument.
                            db.update("na", values, queryClause.toString(), new String[] { String.valueOf(aid) });
                        } catch (Exception e) {
                            // ignore
                        } finally {
                            try {
                                db.close();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Shuts the connection manager whether the request succeeded or threw, releasing its
            // connections.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
}
