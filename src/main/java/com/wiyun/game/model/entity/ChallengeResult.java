/*
 * Parses a challenge outcome from one flat JSON object. The app fields become a GameDefinition,
 * the challenge fields become a Challenge built through its setters, and the remaining keys are
 * copied onto the result.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class ChallengeResult {
	
	private GameDefinition player;
	private Challenge challenge;
	private int userCount;
	private String username;
	private int result;
	private String avatar;
	
	public static ChallengeResult fromJson(JSONObject json) {
		GameDefinition p = GameDefinition.fromApp(json);
		// A missing app_id is checked first, then an empty id; either one yields null.
		if (p == null) return null;
		Challenge challenge = new Challenge();
		String challengeId = json.optString("id");
		// Only the id, message, bid, score and blob flag are set here, so the challenge's
		// username, user id, type and avatar stay null or zero.
		if (!TextUtils.isEmpty(challengeId)) {
			challenge.setChallengeId(challengeId);
			challenge.setMessage(json.optString("message"));
			challenge.setBidPoint(json.optInt("bid_point"));
			challenge.setScore(json.optInt("score"));
			challenge.setHasBlob(json.optBoolean("has_blob"));
		} else {
			challenge = null;
		}
		if (challenge == null) return null;
		ChallengeResult r = new ChallengeResult();
		r.player = p;
		r.challenge = challenge;
		r.userCount = json.optInt("user_count");
		r.username = json.optString("username");
		r.result = json.optInt("result");
		r.avatar = json.optString("avatar");
		return r;
	}
}
