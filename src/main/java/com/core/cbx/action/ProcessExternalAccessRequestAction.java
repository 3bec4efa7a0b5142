/*
 * Runs an approve or reject decision on an external access request entity and stores the outcome.
 * execute picks the branch from the context's action text, sets the request status, saves the
 * request and then sends the result notification to the request's ownerDomainId. On approve,
 * approve() first builds the spoke domain and writes ownerDomainId and externalDomainId onto the
 * request, so the save and the notification both see them. As a Transactional action it runs
 * inside a user transaction.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ProcessExternalAccessRequest;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.externalAccess.ExternalAccessDomain;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;

/**
 * Approves or rejects an external access request. Approval sets up a spoke domain for the
 * request's party, registers it with the party's (hub) domain, copies the master record into it
 * and adds it to its domain groups; the requester is told the result, new users their accounts.
 */
public class ProcessExternalAccessRequestAction implements Action<ProcessExternalAccessRequest>, Transactional {

	public void execute(ProcessExternalAccessRequest context) throws Exception {
		DynamicEntity request = context.getRequest();
		ExternalAccessDomain spoke = null;
		// The constant is on the left, so a null action does not fail here; it falls through to
		// the error 015022.
		if ("approve".equals(context.getAction())) {
			spoke = approve(request);
			request.put("status", "approved");
		} else if ("reject".equals(context.getAction())) {
			request.put("status", "rejected");
		} else {
			throw new ActionException("015022", "Unknown action on external access request: " + context.getAction());
		}
		// The request is saved only after its status is set; on approve it also holds the two
		// domain ids put by approve().
		DynamicEntityModel.saveEntity(request);
		// On reject, ownerDomainId is whatever the request already held.
		ExternalAccessModel.sendRequestResultNotification(request.getString("ownerDomainId"), request);
		// spoke is set only by the approve branch, so account notifications go only to users of a
		// newly set up spoke domain.
		if (spoke != null) {
			ExternalAccessModel.sendMasterAccountNotification(request, spoke.getUsers());
		}
	}

	private static ExternalAccessDomain approve(DynamicEntity request) throws Exception {
		String category = request.getString("accessCategory");
		// The access category decides which party entity the externalPartyId is looked up in.
		String partyEntityName = ExternalAccessModel.resolveToPartyEntityName(category);
		DynamicEntity party = DynamicEntityModel.findUniqueEntityBy(partyEntityName, "id",
				request.getString("externalPartyId"), true);
		// A missing party throws 015021 before any domain is created.
		if (party == null) {
			throw new ActionException("015021", "No " + partyEntityName + " " + request.getString("externalPartyId")
					+ " for external access request " + request.getString("requestNo"));
		}
		ExternalAccessDomain spoke = ExternalAccessModel.setupNewDomain(category, party);
		DynamicEntity spokeDomain = spoke.getDomain();
		// The party's own domain acts as the hub the new spoke domain is registered under.
		ExternalAccessModel.registerPartyDomainRelationship(party.getDomainId(), spokeDomain.getId(), party);
		DynamicEntityModel.saveEntity(ExternalAccessModel.copyMasterRecordForExternalDomain(party, spokeDomain.getId()));
		for (DynamicEntity domainGroup : spoke.getDomainGroups()) {
			ExternalAccessModel.addDomainToGroup(spokeDomain, domainGroup);
		}
		// This overwrites ownerDomainId with the party's domain, which execute then uses as the
		// recipient of the result notification.
		request.put("ownerDomainId", party.getDomainId());
		request.put("externalDomainId", spokeDomain.getId());
		return spoke;
	}
}
