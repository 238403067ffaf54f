/*
 * Parses a chat message from JSON and requires a non-empty id and user_id, returning null
 * otherwise. Body and sent time default to an empty string and 0.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class ChatMessage2 {
	
	private String id;
	private String userId;
	private long sentTime;
	private String body;

	public static ChatMessage2 fromJson(JSONObject json) {
		ChatMessage2 message = new ChatMessage2();
		String id = json.optString("id");
		String userId = json.optString("user_id");
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			return null;
		}
		message.id = id;
		message.userId = userId;
		message.body = json.optString("body");
		message.sentTime = json.optLong("sent_time");
		return message;
	}
}
