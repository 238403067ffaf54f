package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One screenshot of an AppDetail. Like DownloadInfo, without a "url" there is no entry.
 */
public final class Screenshot {

	private String url;

	public static final Screenshot fromJson(JSONObject json) {
		String url = json.optString("url");
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Screenshot screenshot = new Screenshot();
		screenshot.url = url;
		return screenshot;
	}
}
