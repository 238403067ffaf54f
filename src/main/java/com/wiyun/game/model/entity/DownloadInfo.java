/*
 * Describes one download location for an app. AppDetail parses each element of its downloads array
 * through fromJson and skips the nulls it returns.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class DownloadInfo {
	
	private String url;
	private String icon;
	private String name;
	private String marketName;
	private String note;
	private String platform;

	public static final DownloadInfo fromJson(JSONObject json) {
		String url = json.optString("url");
		// A download without a url is rejected.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		DownloadInfo download = new DownloadInfo();
		download.url = url;
		download.icon = json.optString("icon");
		download.name = json.optString("name");
		download.marketName = json.optString("market_name");
		download.note = json.optString("note");
		// platform defaults to android only when the key is absent.
		download.platform = json.optString("platform", "android");
		return download;
	}
}
