package com.core.cbx.action.actionContext;

import com.core.cbx.action.ActionContext;

/**
 * Context of the built-in action GetPasswordPolicy, which runs without a logged-in user.
 */
public class GetPasswordPolicy extends ActionContext {

}
