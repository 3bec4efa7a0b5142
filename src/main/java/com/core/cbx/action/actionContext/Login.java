package com.core.cbx.action.actionContext;

import com.core.cbx.action.ActionContext;

/**
 * Context of the built-in action Login, which runs without a logged-in user.
 */
public class Login extends ActionContext {

}
