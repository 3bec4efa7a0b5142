/*
 * Exercises DynamicEntityModel rules against the test support started once before the class runs:
 * raw SQL execution, copies for history, replacing entity content, change tracking on
 * DynamicEntityImp, SQL built by Restriction, transaction rollback, refusal of unknown entity
 * names and the background save of AsyncSaveSystemEntityHelper. Tests that save entities leave
 * their rows behind, except the raw-SQL test, which deletes its own row, and the rollback test.
 * Each test therefore uses its own ids or fresh default entities rather than relying on an empty
 * database.
 */
package com.core.cbx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.command.listener.AsyncSaveSystemEntityHelper;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once before any test of the class, so every test below runs against the started
		// support.
		DbTestSupport.start();
	}

	@Test
	public void rawSqlRunsAndABadStatementRaises() throws Exception {
		// The insert goes straight to table CNT_DOMAIN, and isEntityExist then finds it by entity
		// name "Domain" and id, so Domain rows live in that table; the delete afterwards lets a
		// rerun insert the same id "RAW" again.
		DynamicEntityModel.execInsert("INSERT INTO CNT_DOMAIN (ID, NAME) VALUES ('RAW', 'raw')");
		assertTrue(DynamicEntityModel.isEntityExist("Domain", "RAW"));
		DynamicEntityModel.execDelete("DELETE FROM CNT_DOMAIN WHERE ID = 'RAW'");
		assertFalse(DynamicEntityModel.isEntityExist("Domain", "RAW"));
		// A malformed statement has to surface as a RuntimeException; fail() only runs if the
		// statement was accepted without one.
		try {
			DynamicEntityModel.execInsert("INSERT ABC VALUES(1,1)");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void copiesAndReplace() throws Exception {
		// Saves a Vpo with one item so the copies below start from a stored parent with a child
		// collection.
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		vpo.put("custText1", "copy");
		DynamicEntity item = DynamicEntityModel.createDynamicEntity("VpoItem");
		item.put("itemNo", "1");
		vpo.put("items", new ArrayList<DynamicEntity>(Collections.singletonList(item)));
		DynamicEntityModel.saveEntity(vpo);

		// copyForHistory yields a new, unsaved entity with a different id, and its copied item has
		// no parentId, so it is not tied to the source Vpo.
		DynamicEntity history = DynamicEntityModel.copyForHistory(vpo);
		assertNotEquals(vpo.getId(), history.getId());
		assertTrue(history.isNewEntity());
		assertNull(history.getEntityCollection("items").iterator().next().get("parentId"));
		// equals compares content, so a clone made by serialization counts as equal to its source.
		assertEquals(vpo, DynamicEntityModel.deepCloneEntityBySerialization(vpo));

		// The update carries only custText2, so replacing clears custText1 to null, and the stored
		// item, absent from the update, stays in the collection marked deleted instead of being
		// removed.
		DynamicEntity update = DynamicEntityModel.createDynamicEntity("Vpo");
		update.put("custText2", "new");
		DynamicEntityModel.replaceEntityContent(vpo, update);
		assertNull(vpo.get("custText1"));
		assertEquals("new", vpo.get("custText2"));
		assertTrue(vpo.getEntityCollection("items").iterator().next().isDeletedEntity());

		// Selection entries are copied under new ids too: the copy's entry no longer has the id
		// "selection1".
		DynamicEntity selection = DynamicEntityModel.createDynamicEntity("SelectionField");
		selection.setId("selection1");
		DynamicEntity noItems = DynamicEntityModel.createDefaultEntity("Vpo");
		noItems.put("custSelection1", new ArrayList<DynamicEntity>(Collections.singletonList(selection)));
		assertNotEquals("selection1", DynamicEntityModel.copyForHistory(noItems).getEntityCollection("custSelection1")
				.iterator().next().getId());

		// deepReplaceEntityContent replaces the items collection as a whole: noItems, which had
		// none, ends with a list holding exactly newItem.
		DynamicEntity newItem = DynamicEntityModel.createDynamicEntity("VpoItem");
		DynamicEntity withItems = DynamicEntityModel.createDynamicEntity("Vpo");
		withItems.put("items", new ArrayList<DynamicEntity>(Collections.singletonList(newItem)));
		DynamicEntityModel.deepReplaceEntityContent(noItems, withItems);
		assertEquals(Collections.singletonList(newItem), noItems.getEntityCollection("items"));
	}

	@Test
	public void simpleFieldsOfAnEntityWithoutVersions() throws Exception {
		// Needs a Domain row named "Root" already present in the started database.
		assertEquals("Root", DynamicEntityModel.findUniqueSimpleFieldsBy("Domain", "name", "Root").get("name"));
	}

	@Test
	public void trackingKeepsFirstOriginalAndClears() {
		// Values put before setInitiated are not tracked, so the first put of "a" leaves the
		// entity unmodified.
		DynamicEntityImp e = new DynamicEntityImp("Vpo", 1);
		e.put("custText1", "a");
		assertFalse(e.isModifiedEntity());
		// After setInitiated, two puts in a row keep the first original ("a") in the original map
		// and only the latest value ("c") in the modified map.
		e.setInitiated();
		e.put("custText1", "b");
		e.put("custText1", "c");
		assertEquals("a", e.getOriginalValueMap().get("custText1"));
		assertEquals("c", e.getModifiedValueMap().get("custText1"));
		assertTrue(e.isFullEntityModified());
		// Once tracking is cleared, putting the value the field already holds ("c") does not count
		// as a change.
		e.clearAllModifiedInfo();
		assertFalse(e.isFullEntityModified());
		e.put("custText1", "c");
		assertFalse(e.isModifiedEntity());
	}

	@Test
	public void restrictionBindsValues() {
		List<Object> params = new ArrayList<Object>();
		// and() skips the null argument; eq with a null value becomes IS NULL with no parameter;
		// field names become columns through the Vpo definition, version 1 (custText1 becomes
		// CUST_TEXT1). Values are bound as ? in order, so the quote in "x'y" reaches params
		// unchanged and never enters the SQL text.
		String sql = Restriction.and(Restriction.eq("custText1", "x'y"), null,
				Restriction.not(Restriction.in("refNo", new Object[] {"A", "B"})), Restriction.eq("status", null))
				.toSql(EntityDefManager.getEntityDefinition("Vpo", 1), params);
		assertEquals("(CUST_TEXT1 = ?) AND (NOT (REF_NO IN (?, ?))) AND (STATUS IS NULL)", sql);
		assertEquals(Arrays.asList("x'y", "A", "B"), params);
	}

	@Test
	public void rollbackLeavesNoRow() throws Exception {
		// Inside the user transaction the saved row is visible; after rollback, isEntityExist no
		// longer finds it.
		UserTransaction utx = TransactionManager.getUserTransaction();
		TransactionManager.begin(utx);
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		DynamicEntityModel.saveEntity(vpo);
		assertTrue(DynamicEntityModel.isEntityExist("Vpo", vpo.getId()));
		TransactionManager.rollback(utx);
		assertFalse(DynamicEntityModel.isEntityExist("Vpo", vpo.getId()));
	}

	@Test
	public void unknownEntityIsRefused() {
		try {
			// An entity name with no definition raises DataException with id "010001".
			DynamicEntityModel.createDynamicEntity("NoSuchEntity");
			fail();
		} catch (DataException e) {
			assertEquals("010001", e.getId());
		}
	}

	/**
	 * The timeout bounds the polling loop below: if the background save never writes the row, the
	 * test fails after 90 seconds instead of hanging.
	 */
	@Test(timeout = 90000)
	public void backgroundSaveWithinFlushPeriod() throws Exception {
		// Logs in as the temporary system user before the domain is handed to the background
		// helper; the loop then polls every 500 ms until the row appears.
		AuthenticationUtil.systemTempLogin();
		DynamicEntity domain = DynamicEntityModel.createDynamicEntity("Domain");
		domain.put("id", "ASYNC");
		domain.put("name", "async");
		AsyncSaveSystemEntityHelper.addEntity(domain);
		while (!DynamicEntityModel.isEntityExist("Domain", "ASYNC")) {
			Thread.sleep(500);
		}
		assertNotNull(DynamicEntityModel.findUniqueEntityBy("Domain", "name", "async", false));
	}
}
