package com.core.cbx.security.acl;

import com.core.cbx.data.exception.DataException;

public class AuthorizationUtil {

	public static boolean isBackendProcess() throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}

	public static boolean skipAuthorizationChecking() throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}
}
