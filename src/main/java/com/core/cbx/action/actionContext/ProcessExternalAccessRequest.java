/*
 * Carries the decision text and the request entity to ProcessExternalAccessRequestAction; the
 * object id and type it reports come from the request.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.ActionContext;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Approves or rejects an external access request.
 */
public class ProcessExternalAccessRequest extends ActionContext {

	private final String action;
	private final DynamicEntity request;

	public ProcessExternalAccessRequest(String action, DynamicEntity request) {
		this.action = action;
		this.request = request;
		// A null request leaves the object id and type unset.
		if (request != null) {
			setObjectId(request.getId());
			setObjectType(request.getEntityName());
		}
	}

	public String getAction() {
		return action;
	}

	public DynamicEntity getRequest() {
		return request;
	}
}
