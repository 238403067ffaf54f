/*
 * Combines the game definition, challenge and result carried by one flat JSON object, and returns
 * null if any of the three parts cannot be parsed.
 */
package com.wiyun.game.model.entity;

import org.json.JSONObject;

public final class ChallengeBundle {
	
	private GameDefinition definition;
	private Challenge challenge;
	private ChallengeOpponent result;
	
	public static ChallengeBundle fromJson(JSONObject json) {
		GameDefinition definition = GameDefinition.fromApp(json);
		if (definition == null) return null;
		Challenge c = Challenge.fromJson(json);
		if (c == null) return null;
		// parseResult never returns null, so in practice only the definition and challenge checks
		// reject input.
		ChallengeOpponent r = ChallengeOpponent.parseResult(json);
		if (r == null) return null;
		ChallengeBundle bundle = new ChallengeBundle();
		bundle.definition = definition;
		bundle.challenge = c;
		bundle.result = r;
		return bundle;
	}
}
