/*
 * Represents an opponent's record in a challenge. It is built either fully from JSON with
 * fromJson, or partially with parseResult, which keeps only the result code.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class ChallengeOpponent {
	
	private String recordId;
	private String userId;
	private String username;
	private String avatar;
	private boolean female;
	/**
	 * -2 is the value until a result is assigned; both factories overwrite it, with 0 when the
	 * result key is missing.
	 */
	private int result = -2;
	private int score;
	private int status;
	
	/**
	 * Unlike fromJson, this checks no ids, so it always returns an instance whose record and user
	 * ids are null.
	 */
	public static ChallengeOpponent parseResult(JSONObject json) {
		ChallengeOpponent c = new ChallengeOpponent();
		c.setResult(json.optInt("result"));
		return c;
	}
	
	public static ChallengeOpponent fromJson(JSONObject json) {
		ChallengeOpponent c = new ChallengeOpponent();
		String recordId = json.optString("id");
		String userId = json.optString("user_id");
		// Both the record id and the user id must be non-empty, otherwise null is returned.
		if (!TextUtils.isEmpty(recordId) &&
		    !TextUtils.isEmpty(userId)) {
			c.recordId = recordId;
			c.userId = userId;
			c.username = json.optString("username");
			c.avatar = json.optString("avatar");
			c.result = json.optInt("result");
			c.score = json.optInt("score");
			c.status = json.optInt("status");
            c.female = "F".equalsIgnoreCase(json.optString("gender"));
		} else {
			c = null;
		}
		return c;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
