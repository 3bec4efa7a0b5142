package com.core.cbx.data.security;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.user.CntUser;
import java.util.List;

public class DataSecurityUtil {

	public static List<Condition> getDefaultAccessConditions(CntUser arg0, String arg1, int arg2, AccessRight arg3) throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}

	public static List<Condition> getUserAccessConditions(CntUser arg0, String arg1, int arg2, AccessRight arg3) throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}

	public static List<String> getDeniedFields(String arg0, Integer arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}

	public static Restriction getSystemDefaultRestriction(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}

	public static boolean hasAccess(CntUser arg0, DynamicEntity arg1, AccessRight arg2) throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}
}
