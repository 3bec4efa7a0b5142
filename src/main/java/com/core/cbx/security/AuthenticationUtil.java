package com.core.cbx.security;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.exception.AuthenticationException;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The user logged in on the current thread. switchUser puts another user on top of the current
 * one; exitSwitchUser returns to the previous one.
 */
public class AuthenticationUtil {

	/**
	 * A thread started by the platform runs as the user who started it, with its own copy of the
	 * user stack.
	 */
	private static final ThreadLocal<Deque<CntUser>> USERS = new InheritableThreadLocal<Deque<CntUser>>() {
		@Override
		protected Deque<CntUser> initialValue() {
			return new ArrayDeque<CntUser>();
		}

		@Override
		protected Deque<CntUser> childValue(Deque<CntUser> parentValue) {
			return new ArrayDeque<CntUser>(parentValue);
		}
	};

	public static CntUser getUser() {
		// The top of the stack is the current user; null means no one is logged in.
		return USERS.get().peek();
	}

	public static String getUserCurrentDomainId() {
		CntUser user = getUser();
		return user == null ? null : user.getDomainId();
	}

	public static String getUserWorkingDomainId() {
		// The working domain is always the current domain.
		return getUserCurrentDomainId();
	}

	/**
	 * @throws DataException never; callers treat a failed check as not logged in
	 */
	public static boolean checkLogin() throws DataException {
		return getUser() != null;
	}

	/**
	 * Logs in the built-in system user of the root domain.
	 */
	public static void systemTempLogin() {
		// Clearing drops any switched users too. A later exitSwitchUser fails with 000004.
		USERS.get().clear();
		USERS.get().push(systemUser());
	}

	private static CntUser systemUser() {
		// Built in memory on each call, never loaded. Its domain "/" is the root domain.
		DynamicEntity system = new DynamicEntityImp("User", 1);
		system.put("id", "system");
		system.put("loginId", "system");
		system.put("userName", "System");
		system.put("domainId", "/");
		return new CntUser(system, true);
	}

	public static void logout() {
		USERS.get().clear();
	}

	/**
	 * Logs in the User of that login id on top of the current user.
	 *
	 * @throws AuthenticationException 000003 when there is no such user
	 */
	public static void switchUser(String loginId) throws AuthenticationException {
		DynamicEntity user;
		try {
			// The lookup runs as the system user, whose access is never checked. The finally pops
			// it on success and failure alike, so the stack is as before.
			USERS.get().push(systemUser());
			user = DynamicEntityModel.findUniqueEntityBy("User", "loginId", loginId, false);
		} catch (DataException e) {
			throw new AuthenticationException("000003", "Cannot load user " + loginId, e);
		} finally {
			USERS.get().pop();
		}
		if (user == null) {
			throw new AuthenticationException("000003", "No user " + loginId);
		}
		// The user is pushed only after a successful lookup, so a failure leaves the stack
		// unchanged.
		USERS.get().push(new CntUser(user, false));
	}

	/**
	 * @throws AuthenticationException 000004 when no user was switched to
	 */
	public static void exitSwitchUser() throws AuthenticationException {
		// The bottom entry is the logged-in user, which this never pops. Size below 2 means
		// nothing was switched to.
		if (USERS.get().size() < 2) {
			throw new AuthenticationException("000004", "No switched user to exit");
		}
		USERS.get().pop();
	}
}
