package com.core.cbx.action.actionContext;

import com.core.cbx.action.ActionContext;

/**
 * Context of the built-in action RequestRegisterIp, which runs without a logged-in user.
 */
public class RequestRegisterIp extends ActionContext {

}
