package com.core.cbx.security;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.exception.AuthenticationException;
import com.core.cbx.security.user.CntUser;

public class AuthenticationUtil {

	public static CntUser getUser() {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static String getUserCurrentDomainId() {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static String getUserWorkingDomainId() {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static boolean checkLogin() throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void exitSwitchUser() throws AuthenticationException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void logout() {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void switchUser(String arg0) throws AuthenticationException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void systemTempLogin() {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}
