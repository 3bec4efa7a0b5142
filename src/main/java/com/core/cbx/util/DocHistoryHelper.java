package com.core.cbx.util;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public class DocHistoryHelper {

	public static void saveVersionHistory(DynamicEntity arg0, boolean arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
