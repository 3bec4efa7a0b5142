/*
 * Runs the data access rules against a real database. start() creates three Vpo rows, five user
 * groups, three conditions, one access object for vpo with four data rules, and five users. Each
 * test switches to one user and checks which rows and fields it can read or save, and backToSystem
 * returns to the system login after every test. readableIds probes searches and assertDenied
 * probes single loads.
 */
package com.core.cbx.data.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.DynamicEntityCacheManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataDenyException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataAccessControlTest {

	/**
	 * Ids of the Vpo rows in domain SGS, in domain HK, and in SGS with text secret; set once in
	 * start() and read by every test.
	 */
	private static String sgs;
	private static String hk;
	private static String secret;

	/**
	 * Takes alternating field ids and values, so the count must be even; the entity is created but
	 * not saved.
	 */
	private static DynamicEntity entity(String entityName, Object... fieldValues) throws Exception {
		DynamicEntity e = DynamicEntityModel.createDynamicEntity(entityName);
		for (int i = 0; i < fieldValues.length; i += 2) {
			e.put((String) fieldValues[i], fieldValues[i + 1]);
		}
		return e;
	}

	private static DynamicEntity save(String entityName, Object... fieldValues) throws Exception {
		DynamicEntity e = entity(entityName, fieldValues);
		DynamicEntityModel.saveEntity(e);
		return e;
	}

	private static String vpo(String domainId, String text) throws Exception {
		// custText2 is always hidden, so the field-rule tests can see whether a save changed it.
		return save("Vpo", "domainId", domainId, "custText1", text, "custText2", "hidden").getId();
	}

	/**
	 * Adds one UserGroupMember child per group id; every user is in domain SGS, which the domain
	 * condition compares with.
	 */
	private static void user(String loginId, String... groupIds) throws Exception {
		List<DynamicEntity> members = new ArrayList<DynamicEntity>();
		for (String groupId : groupIds) {
			members.add(entity("UserGroupMember", "userGroupId", groupId));
		}
		save("User", "domainId", "SGS", "loginId", loginId, "groupMembers", members);
	}

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
		sgs = vpo("SGS", "acl-a");
		hk = vpo("HK", "acl-b");
		secret = vpo("SGS", "secret");
		String[] g = new String[5];
		for (int i = 0; i < g.length; i++) {
			g[i] = save("UserGroup", "domainId", "SGS", "name", "G" + i).getId();
		}
		String domain = save("Condition", "domainId", "SGS", "expression", "entity.domainId = user.domainId").getId();
		String any = save("Condition", "domainId", "SGS", "expression", "$ANY").getId();
		String isSecret = save("Condition", "domainId", "SGS", "expression", "entity.custText1 = 'secret'").getId();
		// g0 opens rows in the user's own domain and g1 opens every row. g2, at access level 0,
		// takes back rows whose custText1 is secret, and g3, at level 0 on custText2, hides only
		// that field. g4 has no rule.
		save("AccessObject", "domainId", "SGS", "objectType", "entity", "objectId", "vpo", "dataRules", Arrays.asList(
				entity("DataRule", "userGroupId", g[0], "conditionId", domain),
				entity("DataRule", "userGroupId", g[1], "conditionId", any),
				entity("DataRule", "userGroupId", g[2], "conditionId", isSecret, "accessLevel", 0L),
				entity("DataRule", "userGroupId", g[3], "conditionId", any, "accessLevel", 0L, "fieldId", "custText2")));
		// Every user but noRuleUser has g0, so each other rule is seen on top of the domain rule.
		user("sgsUser", g[0]);
		user("anyUser", g[0], g[1]);
		user("denyUser", g[0], g[2]);
		user("fieldUser", g[0], g[3]);
		user("noRuleUser", g[4]);
	}

	@After
	public void backToSystem() {
		// Returns to the system login so the next test does not start as the previous test's user.
		AuthenticationUtil.systemTempLogin();
	}

	/**
	 * Limited to the three test rows and sorted by custText1, so the order is fixed: acl-a, acl-b,
	 * secret gives sgs, hk, secret. acl-a2, written by a masked-field save, still sorts first.
	 */
	private static List<String> readableIds() throws Exception {
		Criterion c = new Criterion("Vpo");
		c.addRestriction(Restriction.in("id", new Object[] {sgs, hk, secret}));
		c.addOrder(Order.asc("custText1"));
		List<String> ids = new ArrayList<String>();
		for (DynamicEntity e : DynamicEntityModel.findEntities(c, false)) {
			ids.add(e.getId());
		}
		return ids;
	}

	/**
	 * Passes only when the load throws DataDenyException; any other exception propagates and fails
	 * the test.
	 */
	private static void assertDenied(String id) throws Exception {
		try {
			DynamicEntityModel.getFullEntity("Vpo", id);
			fail("loaded " + id);
		} catch (DataDenyException e) {
			// refused
		}
	}

	@Test
	public void userOfGroupReadsAndSavesOwnDomainOnly() throws Exception {
		AuthenticationUtil.switchUser("sgsUser");
		DynamicEntity own = DynamicEntityModel.getFullEntity("Vpo", sgs);
		own.put("custText1", "acl-a");
		own.put("custText2", "edited");
		DynamicEntityModel.saveEntity(own);
		assertDenied(hk);
		List<Object> params = new ArrayList<Object>();
		// The read restriction binds the user's domain as its one parameter, so params ends as the
		// single value SGS.
		DynamicEntityModel.getACLRestriction("Vpo", 1, AccessRight.DATA_READONLY).toSql(EntityDefManager.getEntityDefinition("Vpo", 1), params);
		assertEquals(Collections.singletonList("SGS"), params);
		assertEquals(Arrays.asList(sgs, secret), readableIds());
		ViewDefinition view = ViewModel.getViewDefinitionByName("vpoList");
		// The view query sets no order, so the ids are compared as a set and the size is checked
		// separately.
		List<DynamicEntity> rows = DynamicEntityModel.findByQuery(view.getId(), view.getQueryId(), null,
				Restriction.in("id", new Object[] {sgs, hk, secret}), null, -1);
		assertEquals(new HashSet<Object>(Arrays.asList(sgs, secret)),
				new HashSet<Object>(Arrays.asList(rows.get(0).getId(), rows.get(1).getId())));
		assertEquals(2, rows.size());
		// Back as system, the HK row loads and all three rows are readable again, so the
		// restriction follows the current user.
		AuthenticationUtil.exitSwitchUser();
		assertEquals("HK", DynamicEntityModel.getFullEntity("Vpo", hk).getDomainId());
		assertEquals(Arrays.asList(sgs, hk, secret), readableIds());
	}

	@Test
	public void withoutRuleNothingIsReadable() throws Exception {
		AuthenticationUtil.switchUser("noRuleUser");
		assertDenied(sgs);
		// No rule yields a null restriction, yet the view query and the search below return
		// nothing, so null here does not mean unrestricted.
		assertNull(DynamicEntityModel.getACLRestriction("Vpo", 1, AccessRight.DATA_READONLY));
		DynamicEntity view = new DynamicEntityImp("View", 1);
		view.put("moduleId", "vpo");
		assertTrue(DynamicEntityModel.findByViewQuery(new ViewDefinition(view), "anyQuery", null, null, null, 0,
				null).isEmpty());
		assertTrue(readableIds().isEmpty());
	}

	@Test
	public void anyConditionOpensEveryRow() throws Exception {
		AuthenticationUtil.switchUser("anyUser");
		assertEquals(Arrays.asList(sgs, hk, secret), readableIds());
		// The any condition also passes the delete check on a row outside the user's domain.
		assertTrue(DataSecurityUtil.hasAccess(AuthenticationUtil.getUser(),
				DynamicEntityModel.getFullEntity("Vpo", hk), AccessRight.DATA_DELETABLE));
	}

	@Test
	public void denyConditionTakesRowsBack() throws Exception {
		AuthenticationUtil.switchUser("denyUser");
		// secret is in SGS and passes the domain rule, but the level 0 rule removes it from both
		// searches and loads.
		assertEquals(Collections.singletonList(sgs), readableIds());
		assertDenied(secret);
	}

	@Test
	public void deniedFieldIsMaskedAndNotSaved() throws Exception {
		AuthenticationUtil.switchUser("fieldUser");
		DynamicEntity own = DynamicEntityModel.findUniqueEntityBy("Vpo", "id", sgs, false);
		// The masked field is absent as a key, not just null.
		assertFalse(own.containsKey("custText2"));
		own.put("custText1", "acl-a2");
		own.put("custText2", "leaked");
		DynamicEntityModel.saveEntity(own);
		AuthenticationUtil.systemTempLogin();
		DynamicEntity saved = DynamicEntityModel.findUniqueEntityBy("Vpo", "id", sgs, false);
		assertEquals("acl-a2", saved.get("custText1"));
		// The leaked value was dropped on save, while custText1 was stored.
		assertEquals("hidden", saved.get("custText2"));
		assertTrue(DataSecurityUtil.getDeniedFields("Vpo", 1).isEmpty());
	}

	@Test
	public void deniedFieldHiddenOnEveryReadAndKeptBySave() throws Exception {
		String id = vpo("SGS", "acl-d");
		AuthenticationUtil.switchUser("fieldUser");
		ViewDefinition view = ViewModel.getViewDefinitionByName("vpoList");
		assertNull(DynamicEntityModel.findByQuery(view.getId(), view.getQueryId(), null, Restriction.eq("id", id),
				null, -1).get(0).get("custText2"));
		DynamicEntityCacheManager.remove("Vpo", id);
		DynamicEntity loaded = DynamicEntityModel.getFullEntity("Vpo", id);
		assertNull(loaded.get("custText2"));
		// The cache still holds the real value; only the copy handed to fieldUser is masked.
		assertEquals("hidden", DynamicEntityCacheManager.get("Vpo", id).get("custText2"));
		loaded.put("custText1", "acl-d2");
		loaded.put("custText2", "changed");
		// The save must keep the stored value even though the loaded copy had custText2 null and
		// then changed.
		DynamicEntityModel.saveEntity(loaded);
		AuthenticationUtil.systemTempLogin();
		DynamicEntity saved = DynamicEntityModel.findUniqueEntityBy("Vpo", "id", id, false);
		assertEquals("acl-d2", saved.get("custText1"));
		assertEquals("hidden", saved.get("custText2"));
		assertEquals("hidden", DynamicEntityModel.getFullEntity("Vpo", id).get("custText2"));
	}
}
