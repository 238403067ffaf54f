/*
 * Holds a challenge parsed from JSON and exposes accessors. ChallengeResult builds its instances
 * through these setters rather than through fromJson, so only some fields are filled there.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class Challenge {
	
	private String challengeId;
	private String message;
	private String username;
	private String userId;
	private int bidPoint;
	private int score;
	private String blob;
	private boolean hasBlob;
	private String avatar;
	private int type;
	private boolean flagged;
	
	public static Challenge fromJson(JSONObject json) {
		Challenge r = new Challenge();
		String challengeId = json.optString("id");
		// Only the id is required; missing numeric keys become 0 and missing strings become empty
		// strings.
		if (!TextUtils.isEmpty(challengeId)) {
			r.challengeId = challengeId;
            r.username = json.optString("username");
            r.userId = json.optString("user_id");
            r.message = json.optString("message");
            r.bidPoint = json.optInt("bid_point");
            r.score = json.optInt("score");
            // hasBlob comes from its own flag, independent of whether the blob string is empty.
            r.hasBlob = json.optBoolean("has_blob");
            r.blob = json.optString("blob");
            r.type = json.optInt("type");
            r.avatar = json.optString("avatar");
		} else {
			r = null;
		}
		return r;
	}
	
	public int getBidPoint() {
		return bidPoint;
	}

	public void setBidPoint(int bidPoint) {
		this.bidPoint = bidPoint;
	}

	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	public void setHasBlob(boolean hasBlob) {
		this.hasBlob = hasBlob;
	}

	public String getUsername() {
		return username;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * flagged is never read by fromJson and changes only through this setter, so parsed challenges
	 * start unflagged.
	 */
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getScore() {
		return score;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
