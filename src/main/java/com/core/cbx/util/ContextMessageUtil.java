/*
 * Builds a bracketed one-line log summary of an action context: its class's simple name, its
 * object type and id, the current username and the working domain.
 */
package com.core.cbx.util;

import com.core.cbx.action.ActionContext;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

/**
 * Text describing an action context for the logs.
 */
public class ContextMessageUtil {

	public static String buildServiceActionContextMessage(ActionContext context) throws DataException {
		CntUser user = AuthenticationUtil.getUser();
		// With no logged-in user, the text reads "user: null" instead of failing.
		return "[action: " + context.getClass().getSimpleName() + ", objectType: " + context.getObjectType()
				+ ", objectId: " + context.getObjectId() + ", user: " + (user == null ? null : user.getUsername())
				+ ", domain: " + AuthenticationUtil.getUserWorkingDomainId() + "]";
	}
}
