package com.wiyun.game.model;

/**
 * Base of the community models: the id, name and description each entity reads from its JSON.
 */
public abstract class BaseModel {

	protected String id;
	protected String name;
	protected String description;

	public String getId() {
		return id;
	}
}
