/*
 * Builds a conversation thread summary from JSON and returns null when the id is empty.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class Conversation {

	private String category;
	private String title;
	private String content;
	private String username;
	private long createTime;
	private String threadId;
	private String lastUsername;
	private long lastTime;
	private String rowId;
	private boolean starred;

	public static Conversation fromJson(JSONObject json) {
		Conversation c = new Conversation();
		String threadId = json.optString("id");
		if (!TextUtils.isEmpty(threadId)) {
			// The same id value fills both rowId and threadId, so the two are equal for every
			// parsed conversation.
			c.rowId = threadId;
			c.category = json.optString("category");
			c.title = json.optString("title");
			c.content = json.optString("content");
			c.createTime = json.optLong("create_time");
			// Missing times default to 0 and a missing starred flag to false.
			c.lastTime = json.optLong("last_time");
			c.starred = json.optBoolean("starred");
			c.threadId = json.optString("id");
			c.username = json.optString("username");
			c.lastUsername = json.optString("last_username");
		} else {
			c = null;
		}
		return c;
	}
}
