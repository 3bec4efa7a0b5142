package com.core.cbx.event;

import com.core.cbx.action.ActionContext;
import com.core.cbx.data.exception.DataException;

public class EventDispatcher {

	public static void dispatchActionEvent(ActionContext arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void processQueue() throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
