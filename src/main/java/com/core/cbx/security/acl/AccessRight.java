package com.core.cbx.security.acl;

/**
 * The rights a rule grants. A data rule of some level grants the data rights of that level and
 * below; DATA_DENY (level 0) grants nothing and marks a deny rule.
 */
public enum AccessRight {

	/**
	 * UI and data rights reuse levels 1 and 2, so a level alone does not tell a UI right from a
	 * data right.
	 */
	UI_READONLY(1),
	UI_EDITABLE(2),
	DATA_READONLY(1),
	DATA_EDITABLE(2),
	DATA_DENY(0),
	/**
	 * DATA_DELETABLE is declared after DATA_DENY, so ordinal order is not level order.
	 */
	DATA_DELETABLE(3);

	private final int level;

	AccessRight(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
