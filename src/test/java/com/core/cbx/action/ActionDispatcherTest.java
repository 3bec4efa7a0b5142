/*
 * Tests ActionDispatcher on a database started once for the class. ActionMap rows bind Probe in
 * root "/" and in hubA, and bind SaveVpo in root, and a hubA user lets a test change domain. Each
 * test dispatches contexts and checks which action ran, the ActionException id, or whether a Vpo
 * save survived. After each test the system user logs in again, because some tests log out or
 * switch user.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;

import java.lang.reflect.Field;

import javax.transaction.UserTransaction;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActionDispatcherTest {

	/**
	 * Records which mapped action ran, so a test can tell the domain mapping from the root one.
	 */
	public static class Probe extends ActionContext {
		String ran;
	}

	public static class ProbeRoot implements Action<Probe> {
		public void execute(Probe p) {
			p.ran = "root";
		}
	}

	public static class ProbeDomain implements Action<Probe> {
		public void execute(Probe p) {
			p.ran = "domain";
		}
	}

	public static class SaveVpo extends ActionContext {
		String text;
		boolean fail;
	}

	/**
	 * Marked Transactional; it saves a Vpo and then throws when fail is set, so a test can see
	 * whether the save was undone.
	 */
	public static class SaveVpoTx implements Action<SaveVpo>, Transactional {
		public void execute(SaveVpo c) throws Exception {
			DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
			vpo.put("custText1", c.text);
			DynamicEntityModel.saveEntity(vpo);
			if (c.fail) {
				throw new DataException("123456", "failed after save");
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
		map("/", "Probe", ProbeRoot.class);
		map("hubA", "Probe", ProbeDomain.class);
		map("/", "SaveVpo", SaveVpoTx.class);
		DynamicEntity user = DynamicEntityModel.createDynamicEntity("User");
		user.put("loginId", "hubUser");
		user.put("domainId", "hubA");
		DynamicEntityModel.saveEntity(user);
		// Sets the dispatcher's private static hasPreCached flag to false through reflection,
		// after the rows above are saved, so the mappings the tests use include them.
		Field cached = ActionDispatcher.class.getDeclaredField("hasPreCached");
		cached.setAccessible(true);
		cached.set(null, false);
	}

	private static void map(String domainId, String actionId, Class<?> actionClass) throws Exception {
		DynamicEntity row = DynamicEntityModel.createDynamicEntity("ActionMap");
		row.put("domainId", domainId);
		row.put("actionId", actionId);
		row.put("actionClass", actionClass.getName());
		DynamicEntityModel.saveEntity(row);
	}

	@After
	public void relogin() {
		AuthenticationUtil.systemTempLogin();
	}

	/**
	 * Returns the id of the ActionException the dispatch throws; a dispatch that succeeds fails
	 * the test, so the trailing return is never reached.
	 */
	private static String failureId(ActionContext ctx) {
		try {
			ActionDispatcher.execute(ctx);
		} catch (ActionException e) {
			return e.getId();
		}
		fail("no failure");
		return null;
	}

	private static boolean vpoExists(String text) throws Exception {
		return DynamicEntityModel.findUniqueEntityBy("Vpo", "custText1", text, false) != null;
	}

	@Test
	public void dispatchesTheDomainMappingBeforeTheRootOne() throws Exception {
		Probe probe = new Probe();
		ActionDispatcher.execute(probe);
		assertEquals("root", probe.ran);
		// hubUser belongs to hubA, so the same context now resolves to ProbeDomain.
		AuthenticationUtil.switchUser("hubUser");
		ActionDispatcher.execute(probe);
		assertEquals("domain", probe.ran);
	}

	@Test
	public void onlyBuiltInContextsRunWithoutLogin() {
		AuthenticationUtil.logout();
		assertEquals("000002", failureId(new Probe()));
		// no login check, then no action class by package naming
		assertEquals("000004", failureId(new Login()));
	}

	@Test
	public void transactionalActionRollsBackOrJoinsTheCallersTransaction() throws Exception {
		SaveVpo failing = new SaveVpo();
		failing.text = "txFail";
		failing.fail = true;
		assertEquals("123456", failureId(failing));
		assertFalse(vpoExists("txFail"));

		SaveVpo joining = new SaveVpo();
		joining.text = "txJoin";
		// Within a caller's transaction the action's save is joined, so rolling the caller back
		// also removes the txJoin Vpo.
		UserTransaction utx = TransactionManager.getUserTransaction();
		TransactionManager.begin(utx);
		ActionDispatcher.execute(joining);
		TransactionManager.rollback(utx);
		assertFalse(vpoExists("txJoin"));
	}
}
