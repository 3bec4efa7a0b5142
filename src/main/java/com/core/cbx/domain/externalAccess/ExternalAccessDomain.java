package com.core.cbx.domain.externalAccess;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import java.util.List;

public class ExternalAccessDomain {

	public ExternalAccessDomain(DynamicEntity arg0) {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public List<DynamicEntity> getAccessObjects() throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public List<DynamicEntity> getConditions() throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public List<DynamicEntity> getDomainGroups() throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public List<DynamicEntity> getRoles() throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public List<DynamicEntity> getRuleActions() throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public List<DynamicEntity> getUserGroups() throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public void setUserAcsRule(DynamicEntity arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}

	public void setUsers(List<DynamicEntity> arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
