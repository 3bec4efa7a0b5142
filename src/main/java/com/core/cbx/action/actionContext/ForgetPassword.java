package com.core.cbx.action.actionContext;

import com.core.cbx.action.ActionContext;

/**
 * Context of the built-in action ForgetPassword, which runs without a logged-in user.
 */
public class ForgetPassword extends ActionContext {

}
