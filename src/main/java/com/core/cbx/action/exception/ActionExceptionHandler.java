package com.core.cbx.action.exception;

import com.core.cbx.action.ActionContext;

public class ActionExceptionHandler {

	public static ActionExceptionHandler getInstance() {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public ActionException handle(Exception arg0, ActionContext arg1) {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
