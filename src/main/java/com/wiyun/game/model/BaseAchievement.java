package com.wiyun.game.model;

/**
 * Base of the achievement models: points, icon, whether it is completed or secret, and when it was
 * completed.
 */
public abstract class BaseAchievement extends BaseModel {

	protected int point;
	protected String icon;
	protected boolean completed;
	protected boolean secret;
	protected long completeTime;
}
