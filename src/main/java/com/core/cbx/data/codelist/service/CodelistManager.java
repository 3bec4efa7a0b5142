package com.core.cbx.data.codelist.service;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public class CodelistManager {

	public static DynamicEntity loadCodelistById(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static DynamicEntity loadCodelistItem(String arg0, String arg1, int arg2, String arg3) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
