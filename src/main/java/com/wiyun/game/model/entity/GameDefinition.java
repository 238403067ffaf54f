/*
 * Describes a game or challenge definition and offers three JSON factories for payloads of
 * different shapes. fromDefinition reads definition_-prefixed keys and needs both the definition
 * and app ids. fromApp needs only app_id and reads the app's name and icon. fromJson needs id and
 * also reads the description and point limits. Fields a factory does not read stay null or zero,
 * and PlayerStats fills an instance through the setters instead.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public final class GameDefinition {

	private String id;
	private String name;
	private String icon;
	private String description;
	private int maxPoint;
	private int minPoint;
	private int challengeType;
	
	/**
	 * Set only by fromDefinition and fromApp; fromJson leaves it null.
	 */
	private String appId;
	
	public static GameDefinition fromDefinition(JSONObject json) {
		GameDefinition p = new GameDefinition();
        String id = json.optString("definition_id");
        String appId = json.optString("app_id");
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(appId)) {
        	p.id = id;
        	p.appId = appId;
            p.name = json.optString("definition_name");
            p.icon = json.optString("definition_icon");
        } else {
        	p = null;
        }
        return p;
	}
	
	public static GameDefinition fromApp(JSONObject json) {
		GameDefinition p = new GameDefinition();
        String appId = json.optString("app_id");
        if (!TextUtils.isEmpty(appId)) {
        	p.appId = appId;
            p.name = json.optString("name");
            p.icon = json.optString("icon");
        } else {
        	p = null;
        }
        return p;
	}
	
	public static GameDefinition fromJson(JSONObject json) {
		GameDefinition p = new GameDefinition();
		String id = json.optString("id");
		if (!TextUtils.isEmpty(id)) {
			p.id = id;
            p.name = json.optString("name");
            p.icon = json.optString("icon");
            p.description = json.optString("description");
            // Missing point limits and a missing challenge type become 0.
            p.minPoint = json.optInt("min_point");
            p.maxPoint = json.optInt("max_point");
            p.challengeType = json.optInt("challenge_type");
        } else {
        	p = null;
        }
        return p;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMinPoint() {
		return minPoint;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getMaxPoint() {
		return maxPoint;
	}
}
