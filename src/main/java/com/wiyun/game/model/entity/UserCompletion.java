/*
 * Records a user's completion entry parsed from JSON; only user_id is required, and a missing id
 * yields null.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class UserCompletion {
	
	private String userId;
	private String username;
	private int point;
	private String avatar;
	private int status;
	private long completeTime;
	private boolean female;
	
	public static UserCompletion fromJson(JSONObject json) {
		UserCompletion c = new UserCompletion();
		String userId = json.optString("user_id");
		if (!TextUtils.isEmpty(userId)) {
			c.userId = userId;
			c.username = json.optString("username");
			c.point = json.optInt("point");
			c.avatar = json.optString("avatar");
			c.status = json.optInt("status");
			c.completeTime = json.optLong("complete_time");
            // Only the letter F, in either case, marks the user as female.
            c.female = "F".equalsIgnoreCase(json.optString("gender"));
		} else {
			c = null;
		}
		return c;
	}
}
