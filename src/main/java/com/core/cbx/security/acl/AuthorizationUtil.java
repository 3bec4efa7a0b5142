package com.core.cbx.security.acl;

import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

/**
 * Whether data access rules apply to the current thread.
 */
public class AuthorizationUtil {

	/**
	 * @return true for the built-in system user, whose access is never checked
	 */
	public static boolean skipAuthorizationChecking() {
		CntUser user = AuthenticationUtil.getUser();
		// With no user logged in, checks still apply.
		return user != null && user.isSystemUser();
	}

	/**
	 * @return whether this process runs as a backend process (system property cbx.backendProcess)
	 */
	public static boolean isBackendProcess() {
		// True only for the value "true" in any case; an unset or other value gives false.
		return Boolean.getBoolean("cbx.backendProcess");
	}
}
