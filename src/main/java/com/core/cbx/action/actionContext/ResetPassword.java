package com.core.cbx.action.actionContext;

import com.core.cbx.action.ActionContext;

/**
 * Context of the built-in action ResetPassword, which runs without a logged-in user.
 */
public class ResetPassword extends ActionContext {

}
