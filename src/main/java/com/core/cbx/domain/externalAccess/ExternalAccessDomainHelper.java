package com.core.cbx.domain.externalAccess;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ExternalAccessDomainHelper {

	public static DynamicEntity createAccessObject(DynamicEntity arg0, String arg1, String arg2) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static DynamicEntity createCondition(DynamicEntity arg0, String arg1, String arg2) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static DynamicEntity createDomain(String arg0, DynamicEntity arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static DynamicEntity createDomainGroup(DynamicEntity arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static DynamicEntity createRole(DynamicEntity arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static DynamicEntity createUserAcsRule(DynamicEntity arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static DynamicEntity createUserGroup(String arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static DynamicEntity transformMasterToDomain(DynamicEntity arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static List setupUsers(DynamicEntity arg0, DynamicEntity arg1, DynamicEntity arg2, DynamicEntity arg3) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static List<DynamicEntity> newRuleActions(DynamicEntity arg0, String arg1, DynamicEntity arg2, List<String> arg3, List<String> arg4, Map<String,DynamicEntity> arg5) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static String getDefaultPassword(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void addUsersToGroup(List<DynamicEntity> arg0, DynamicEntity arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void cloneCodelist(String arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void newAcsObjConditionToAccessObject(DynamicEntity arg0, DynamicEntity arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void newActionsToAccessObject(DynamicEntity arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void newDataRuleToAccessObject(DynamicEntity arg0, DynamicEntity arg1, DynamicEntity arg2) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void newUIRuleToAccessObject(DynamicEntity arg0, DynamicEntity arg1, DynamicEntity arg2, String arg3) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void newUIRuleToAccessObject(DynamicEntity arg0, DynamicEntity arg1, DynamicEntity arg2, String arg3, int arg4) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void saveEntities(Collection<DynamicEntity> arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public static void saveExternalAccessDomain(ExternalAccessDomain arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
