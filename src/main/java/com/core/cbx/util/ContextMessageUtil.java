package com.core.cbx.util;

import com.core.cbx.action.ActionContext;
import com.core.cbx.data.exception.DataException;

public class ContextMessageUtil {

	public static String buildServiceActionContextMessage(ActionContext arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
