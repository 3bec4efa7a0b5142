package com.core.cbx.imp.excel;

import com.core.cbx.data.exception.DataException;
import java.util.List;

public class ExcelRow {

	public List<String> getFieldIds() {
		throw new UnsupportedOperationException("not yet: Import helpers and the session registry");
	}

	public Object getValue(String arg0) {
		throw new UnsupportedOperationException("not yet: Import helpers and the session registry");
	}

	public String getStringValue(String arg0) {
		throw new UnsupportedOperationException("not yet: Import helpers and the session registry");
	}

	public String getStringValueWithType(String arg0) {
		throw new UnsupportedOperationException("not yet: Import helpers and the session registry");
	}
}
