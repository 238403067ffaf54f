/*
 * Parses a player's challenge statistics. It builds the nested GameDefinition inline from id, name
 * and icon, then copies the win, loss, tie and reject counts and the point totals.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class PlayerStats {
	
	private GameDefinition player;
	private int winCount;
	private int lossCount;
	private int tieCount;
	private int rejectCount;
	private int winPoint;
	private int lossPoint;
	
	public static PlayerStats fromJson(JSONObject json) {
		GameDefinition p = new GameDefinition();
        String id = json.optString("id");
        // An empty id rejects the whole record; missing counts default to 0.
        if (!TextUtils.isEmpty(id)) {
        	p.setId(id);
            p.setName(json.optString("name"));
            p.setIcon(json.optString("icon"));
        } else {
        	p = null;
        }
        if (p == null) return null;
        
        PlayerStats s = new PlayerStats();
        s.player = p;
        s.winCount = json.optInt("win_count");
        s.lossCount = json.optInt("loss_count");
        s.tieCount = json.optInt("tie_count");
        s.rejectCount = json.optInt("reject_count");
        s.winPoint = json.optInt("win_point");
        s.lossPoint = json.optInt("loss_point");
        
        return s;
	}
}
