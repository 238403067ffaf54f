package com.wiyun.game.model.entity;

import android.text.TextUtils;

import com.wiyun.game.model.BaseModel;

import org.json.JSONObject;

/**
 * Model class for Leaderboard.
 */
public final class Leaderboard extends BaseModel {

	private boolean reverseSort;
	private boolean textData;
	private boolean singleScore;

	/**
	 * Factory method to build a model instance from JSON.
	 * @param json the JSON to parse.
	 * @return null if the id is empty, otherwise a model instance.
	 */
	public static Leaderboard fromJson(JSONObject json) {
		Leaderboard rank = new Leaderboard();
		rank.name = json.optString("name");
		rank.id = json.optString("id");
		rank.description = json.optString("description");
		// The flags are stored inverted. A missing "sort_order" makes reverseSort true, and a
		// missing "multi_score" makes singleScore true.
		rank.reverseSort = !json.optBoolean("sort_order");
		// Only "T" or "t" marks text data.
		rank.textData = "T".equalsIgnoreCase(json.optString("data_format"));
		rank.singleScore = !json.optBoolean("multi_score");
		return TextUtils.isEmpty(rank.getId()) ? null : rank;
	}
}
