package com.core.cbx.security.acl;

import com.core.cbx.data.exception.DataException;

public enum AccessRight {

	UI_READONLY,
	UI_EDITABLE,
	DATA_READONLY,
	DATA_EDITABLE,
	DATA_DENY,
	DATA_DELETABLE;

	public int getLevel() throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}
}
