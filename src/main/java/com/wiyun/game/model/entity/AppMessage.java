/*
 * Turns one JSON message record into an AppMessage. It returns null unless the message id, app id
 * and sender user id are all non-empty, and other fields take org.json defaults when missing.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class AppMessage {
		
	private String messageId;
	private String appId;
	private String appName;
	private String appIcon;
	private String userId;
	private String username;
	private String avatar;
	private String message;
	private long sentTime;
	private boolean female;
	
	public static AppMessage fromJson(JSONObject json) {
		AppMessage m = new AppMessage();
		String msgId = json.optString("id");
		String appId = json.optString("app_id");
		String fromId = json.optString("user_id");
		if (!TextUtils.isEmpty(msgId) &&
			!TextUtils.isEmpty(appId) &&
			!TextUtils.isEmpty(fromId)) {
			m.messageId = msgId;
			m.appId = appId;
			m.userId = fromId;
			m.appName = json.optString("app_name");
			m.appIcon = json.optString("app_icon");
			m.username = json.optString("username");
			m.avatar = json.optString("avatar");
			m.message = json.optString("message");
			m.sentTime = json.optLong("sent_time");
			// Gender is a letter code; only F, in either case, sets female, so a missing or other
			// value means false.
			m.female = "F".equalsIgnoreCase(json.optString("gender"));
		} else {
			m = null;
		}
		return m;
	}
}
