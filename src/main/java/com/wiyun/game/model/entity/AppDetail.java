/*
 * Builds an app description from a JSON object. The app id is required, and scalar fields are
 * copied with org.json defaults for missing keys. The platform string is split into an array. The
 * nested screenshot and download arrays are parsed element by element through Screenshot.fromJson
 * and DownloadInfo.fromJson, and any element those factories reject is dropped.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppDetail {
	
	private String[] platforms;
	private List screenshots;
	private List downloads;
	private String appId;
	private String appIcon;
	private String appName;
	private String seller;
	private String packageId;
	private float price;
	private String priceUnit;
	private String shortDescription;
	private String description;
	
	public static final AppDetail fromJson(JSONObject json) {
		AppDetail app = new AppDetail();
		String appId = json.optString("app_id");
		// An empty or missing app_id rejects the whole object with null before any other field is
		// read, since optString yields an empty string for a missing key.
		if (TextUtils.isEmpty(appId)) return null;
		app.appId = appId;
		app.appIcon = json.optString("app_icon");
		app.appName = json.optString("app_name");
		app.seller = json.optString("seller");
		// The seller falls back to the username key when seller is missing or empty.
		if (TextUtils.isEmpty(app.seller)) app.seller = json.optString("username");
		app.packageId = json.optString("package_id");
		// optDouble returns NaN for a missing or non-numeric price, so price can be NaN rather
		// than zero.
		app.price = (float)json.optDouble("price");
		app.priceUnit = json.optString("price_unit");
		app.shortDescription = json.optString("short_decription");
		app.description = json.optString("decription");
		// Without a platform key the array defaults to the single entry android. For example
		// "android,ios" becomes two entries, while a value with no comma is wrapped as a
		// one-element array.
		String platforms = json.optString("platform", "android");
		if (platforms.indexOf(',') == -1) {
			app.platforms = new String[] { platforms };
		} else {
			app.platforms = platforms.split(",");
		}
		List screenshots = new ArrayList();
		// A JSONException from getJSONObject, raised when an element is not an object, ends the
		// loop; screenshots added before it are kept and the app is still returned.
		try {
			JSONArray ss = json.optJSONArray("screenshots");
			if (ss != null) {
				int length = ss.length();
				for (int i = 0; i < length; i++) {
					Screenshot screenshot = Screenshot.fromJson(ss.getJSONObject(i));
					if (screenshot != null) screenshots.add(screenshot);
				}
			}
		} catch (JSONException e) {}
		app.screenshots = screenshots;
		
		List downloads = new ArrayList();
		// Same pattern as the screenshots: a non-object element stops parsing, but earlier
		// downloads remain.
		try {
			JSONArray ds = json.optJSONArray("downloads");
			if (ds != null) {
				int length = ds.length();
				for (int i = 0; i < length; i++) {
					DownloadInfo d = DownloadInfo.fromJson(ds.getJSONObject(i));
					if (d != null) downloads.add(d);
				}
			}
		} catch (JSONException e) {}
		app.downloads = downloads;
		
		return app;
	}
	
}
