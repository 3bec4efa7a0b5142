package com.core.cbx.action;

/**
 * Base of all action contexts: the object the action works on and how long it ran. The action's
 * name is the simple name of the context class.
 */
public abstract class ActionContext {

	private String objectId;
	private String objectType;
	/**
	 * No setter is declared here, so it stays 0 unless a subclass sets the field some other way.
	 */
	private int objectVersion;
	/**
	 * Milliseconds, as given to setExecuteTime; 0 until then.
	 */
	private long executeTime;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public int getObjectVersion() {
		return objectVersion;
	}

	public long getExecuteTime() {
		return executeTime;
	}

	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}
}
