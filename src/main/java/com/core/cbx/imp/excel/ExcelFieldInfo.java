package com.core.cbx.imp.excel;

import com.core.cbx.data.entity.DynamicEntity;

public class ExcelFieldInfo {

	public DynamicEntity getEntity() {
		throw new UnsupportedOperationException("not yet: Import helpers and the session registry");
	}

	public String getFieldId() {
		throw new UnsupportedOperationException("not yet: Import helpers and the session registry");
	}
}
