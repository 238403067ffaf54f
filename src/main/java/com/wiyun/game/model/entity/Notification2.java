/*
 * Converts a server notification into one object whose populated fields depend on its type string.
 * Common fields come from the top level, and type-specific ones come from the nested params
 * object. An unknown type, a missing params object or an empty id each give null, so callers only
 * see the types handled here.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class Notification2 {
	
	private String id;
	private String type;
	private String avatar;
	private String message;
	private String body;
	private String userId;
	private String username;
	private String appId;
	private String appName;
	private String appIcon;
	private String topicId;
	private String topicTitle;
	private String email;
	private String challengeId;
	private int achievementPoint;
	private String achievementName;
	private long time;
	private boolean female;
	
	public static Notification2 fromJson(JSONObject json) {
		Notification2 n = new Notification2();
		String id = json.optString("id");
		String type = json.optString("type");
		if (!TextUtils.isEmpty(id)) {
			n.id = id;
			n.type = type;
			n.body = json.optString("body");
			n.time = json.optLong("time");
			
			// A notification without a params object is dropped, even if its type needs no extra
			// fields.
			JSONObject params = json.optJSONObject("params");
			if (params == null) {
				n = null;
			} else if ("app_share".equals(type)) {
				n.userId = params.optString("user_id");
				n.username = params.optString("username");
				n.avatar = params.optString("avatar");
				n.appId = params.optString("app_id");
				n.appName = params.optString("app_name");
				n.appIcon = params.optString("app_icon");
				n.message = params.optString("message");
				// Unlike the other fields in this branch, gender is read from the top-level object
				// rather than from params.
				n.female = "F".equalsIgnoreCase(json.optString("gender"));
			} else if ("friends_accept".equals(type)) {
				n.userId = params.optString("user_id");
				n.username = params.optString("username");
				n.avatar = params.optString("avatar");
				n.female = "F".equalsIgnoreCase(json.optString("gender"));
			} else if ("friends_invite".equals(type)) {
				n.userId = params.optString("user_id");
				n.username = params.optString("username");
				n.avatar = params.optString("avatar");
				n.message = params.optString("message");
				n.female = "F".equalsIgnoreCase(json.optString("gender"));
			} else if ("join_accept".equals(type)) {
				n.userId = params.optString("user_id");
				n.username = params.optString("username");
				n.avatar = params.optString("avatar");
				n.email = params.optString("email");
				n.female = "F".equalsIgnoreCase(json.optString("gender"));
			} else if ("messages_received".equals(type)) {
				n.userId = params.optString("user_id");
				n.username = params.optString("username");
				n.avatar = params.optString("avatar");
				n.female = "F".equalsIgnoreCase(json.optString("gender"));
			} else if ("comment_new_reply".equals(type)) {
				n.appId = params.optString("app_id");
				n.topicId = params.optString("topic_id");
				n.topicTitle = params.optString("topic_title");
			} else if ("challenge_completed".equals(type) ||
					"challenge_to_user".equals(type)) {
				n.userId = params.optString("user_id");
				n.username = params.optString("username");
				n.avatar = params.optString("avatar");
				n.challengeId = params.optString("challenge_id");
				n.appId = params.optString("app_id");
				n.female = "F".equalsIgnoreCase(json.optString("gender"));
			} else if ("unlock_sys_achievement".equals(type)) {
				n.achievementName = params.optString("achievement_name");
				n.achievementPoint = params.optInt("achievement_point");
			} else {
				n = null;
			}
		} else {
			n = null;
		}
		return n;
	}
}
