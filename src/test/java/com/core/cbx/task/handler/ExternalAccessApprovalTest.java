/*
 * Exercises the scheduled approval of external access requests. Class setup captures the handler's
 * log, saves one vendor, and files two pending requests: one for that vendor and one for a party
 * id that has no entity. It then runs ApproveExternalAccessRequestHandler once. The tests inspect
 * what that run created and logged. Later tests reject the failed request, run the handler again
 * with the admin account renamed, and check the category-to-entity mapping in ExternalAccessModel.
 */
package com.core.cbx.task.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.ProcessExternalAccessRequest;
import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExternalAccessApprovalTest {

	/**
	 * Collects each message the handler logs, one per line, across all tests of the class; it is
	 * never cleared, so a check can match text from any earlier run.
	 */
	private static final StringBuilder LOG = new StringBuilder();
	private static DynamicEntity vendor;
	/**
	 * Kept so that a later test can reject the request whose party could not be found.
	 */
	private static DynamicEntity missingParty;

	@BeforeClass
	public static void approveOnSchedule() throws Exception {
		DbTestSupport.start();
		// The added handler copies every log message into LOG, so tests can assert on errors and
		// no-op messages; flush and close have nothing to release.
		Logger.getLogger(ApproveExternalAccessRequestHandler.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord r) {
				LOG.append(r.getMessage()).append('\n');
			}
			public void flush() {
			}
			public void close() {
			}
		});
		vendor = DynamicEntityModel.createDefaultEntity("Vendor");
		vendor.put("refNo", "VEN-1");
		vendor.put("name", "Vendor One");
		vendor.put("email", "one@vendor.test");
		DynamicEntityModel.saveEntity(vendor);
		// EAR-1 points at the saved vendor, while EAR-2 points at an id with no entity behind it,
		// so approving EAR-2 is expected to fail and be logged with its request number.
		request("EAR-1", vendor.getId());
		missingParty = request("EAR-2", "nosuchvendor");
		new ApproveExternalAccessRequestHandler().run();
	}

	/**
	 * Saves a pending request in the vendors category for the given party id and returns it.
	 */
	private static DynamicEntity request(String requestNo, String partyId) throws Exception {
		DynamicEntity request = DynamicEntityModel.createDynamicEntity("ExternalAccessRequest");
		request.put("requestNo", requestNo);
		request.put("status", "pending");
		request.put("accessCategory", "vendors");
		request.put("externalPartyId", partyId);
		request.put("requesterReference", "requester@hub.test");
		DynamicEntityModel.saveEntity(request);
		return request;
	}

	private static List<DynamicEntity> find(String entityName, String field, Object value) throws DataException {
		Criterion c = new Criterion(entityName);
		c.addRestriction(Restriction.eq(field, value));
		return DynamicEntityModel.findEntities(c, false);
	}

	@Test
	public void scheduledRunApprovesPendingRequests() throws Exception {
		DynamicEntity approved = find("ExternalAccessRequest", "requestNo", "EAR-1").get(0);
		assertEquals("approved", approved.get("status"));
		// The new external domain takes the vendor's refNo as its id, so VEN-1 keys every lookup
		// that follows.
		assertEquals("VEN-1", approved.get("externalDomainId"));
		assertNotNull(DynamicEntityModel.findUniqueEntityBy("Domain", "id", "VEN-1", false));
		// These counts fix how many roles, groups, conditions and access objects approval creates
		// for a domain; changing what approval creates changes these numbers.
		assertEquals(3, find("Role", "domainId", "VEN-1").size());
		assertEquals(4, find("UserGroup", "domainId", "VEN-1").size());
		assertEquals(8, find("Condition", "domainId", "VEN-1").size());
		assertEquals(19, find("AccessObject", "domainId", "VEN-1").size());
		// Keys each action as accessObjectId/actionId so that every rule action can be checked to
		// point at an action in the same domain.
		List<String> actions = new ArrayList<String>();
		for (DynamicEntity action : find("AccessObjectAction", "domainId", "VEN-1")) {
			actions.add(action.get("accessObjectId") + "/" + action.get("actionId"));
		}
		// the one form access object (Vendor) has its 7 actions, to which its rule actions refer
		assertEquals(7, actions.size());
		for (DynamicEntity rule : find("RuleAction", "domainId", "VEN-1")) {
			assertTrue(actions.contains(rule.get("accessObjectId") + "/" + rule.get("actionId")));
		}
		DynamicEntity admin = find("User", "domainId", "VEN-1").get(0);
		// The domain's admin login here is the domain id VEN-1 in lower case followed by .admin,
		// and that user belongs to two groups.
		assertEquals("ven-1.admin", admin.get("loginId"));
		assertEquals(2, find("UserGroupMember", "userId", admin.getId()).size());
		assertEquals("Vendor One", find("Vendor", "domainId", "VEN-1").get(0).get("name"));
		// One notification is tied to the approved request and two to the new admin user.
		assertEquals(1, find("Notification", "refId", approved.getId()).size());
		assertEquals(2, find("Notification", "refId", admin.getId()).size());
		// The failed request shows up only in the log, while EAR-1 was still approved in the same
		// run.
		assertTrue(LOG.toString().contains("Error occurs when approving external access request: EAR-2"));
	}

	@Test
	public void modelAnswersFromTheRegisteredDomain() throws Exception {
		assertEquals(Arrays.asList("VEN-1"), ExternalAccessModel.getSpokeDomainIds("/"));
		assertEquals(Arrays.asList("VEN-1"), ExternalAccessModel.getMasterExternalDomainId(Arrays.asList(vendor.getId()), "/"));
		assertEquals("Vendor", ExternalAccessModel.getExternalDomainMasterType("VEN-1", "/"));
		assertEquals("VEN-1", ExternalAccessModel.getExternalDomain(vendor).getId());
		assertTrue(ExternalAccessModel.isExternalDomain("VEN-1"));
	}

	@Test
	public void rejectedRequestLeavesNothingPending() throws Exception {
		// Rejection goes through the action dispatcher, which leaves no request pending, so the
		// second handler run must log that nothing needs approving.
		ActionDispatcher.execute(new ProcessExternalAccessRequest("reject", missingParty));
		assertEquals("rejected", find("ExternalAccessRequest", "requestNo", "EAR-2").get(0).get("status"));
		assertEquals(1, find("Notification", "refId", missingParty.getId()).size());
		new ApproveExternalAccessRequestHandler().run();
		assertTrue(LOG.toString().contains("No pending request is required to be approved."));
		// Logs in as the temporary system user again before the next test.
		AuthenticationUtil.systemTempLogin();
	}

	@Test
	public void noRequestIsApprovedWithoutTheAdminAccount() throws Exception {
		DynamicEntity other = DynamicEntityModel.createDefaultEntity("Vendor");
		other.put("refNo", "VEN-3");
		DynamicEntityModel.saveEntity(other);
		DynamicEntity pending = request("EAR-3", other.getId());
		// Renames the admin account so the handler cannot find it; finally restores the name even
		// if the run throws, because other tests rely on that account.
		DynamicEntity admin = DynamicEntityModel.findUniqueEntityBy("User", "loginId", "admin", false);
		admin.put("loginId", "away");
		DynamicEntityModel.saveEntity(admin);
		try {
			new ApproveExternalAccessRequestHandler().run();
		} finally {
			admin.put("loginId", "admin");
			DynamicEntityModel.saveEntity(admin);
		}
		// Without the admin account, the request must stay pending; rejecting it afterwards keeps
		// it from being picked up by a later handler run.
		assertEquals("pending", find("ExternalAccessRequest", "requestNo", "EAR-3").get(0).get("status"));
		ActionDispatcher.execute(new ProcessExternalAccessRequest("reject", pending));
	}

	@Test(expected = DataException.class)
	public void categoryResolvesToPartyEntityName() throws Exception {
		// Both mappings must hold, and the unknown category must throw; the expected exception
		// counts only after the two asserts pass.
		assertEquals("Vendor", ExternalAccessModel.resolveToPartyEntityName("vendors"));
		assertEquals("vendors", ExternalAccessModel.resolveToAccessCategory("Vendor"));
		ExternalAccessModel.resolveToPartyEntityName("customers");
	}
}
