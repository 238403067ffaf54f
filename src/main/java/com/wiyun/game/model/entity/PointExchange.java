/*
 * Parses a point exchange option from JSON and returns null when the id is empty.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class PointExchange {
    
	private String id;
	private String name;
	private int exchangeRate;
	
	public static final PointExchange fromJson(JSONObject json) {
		String id = json.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		PointExchange ex = new PointExchange();
		ex.id = id;
		ex.name = json.optString("name");
		// The rate comes from the exchange key and is 0 when missing.
		ex.exchangeRate = json.optInt("exchange");
		return ex;
	}
}
