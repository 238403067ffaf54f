package com.wiyun.game.model.entity;

import android.text.TextUtils;

import com.wiyun.game.model.BaseAchievement;

import org.json.JSONObject;

/**
 * Model class for Achievement.
 */
public final class Achievement extends BaseAchievement {

	/**
	 * Factory method to build a model instance from JSON.
	 * @param json the JSON to parse.
	 * @return null if the id is empty, otherwise a model instance.
	 */
	public static Achievement fromJson(JSONObject json) {
		Achievement a = new Achievement();
		String id = json.optString("id");
		if (!TextUtils.isEmpty(id)) {
			a.id = id;
            a.name = json.optString("name");
            a.description = json.optString("description");
            a.point = json.optInt("point");
            a.icon = json.optString("icon");
            a.completed = json.optBoolean("completed");
            a.secret = json.optBoolean("secret");
            a.completeTime = json.optLong("complete_time");
		} else {
			a = null;
		}
		return a;
	}
	
	/**
	 * Sets the achievement as completed.
	 */
	public void markCompleted() {
		completed = true;
	}
	
	/**
	 * Sets the completion time.
	 */
	public void setCompleteTime(long time) {
		completeTime = time;
	}
}
