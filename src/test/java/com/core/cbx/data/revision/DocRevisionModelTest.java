/*
 * Integration tests for stored revisions and the entity cache:
 * DocRevisionModel.loadEntityByRevision, DynamicEntityCacheManager lookups, and a save whose
 * revision history message cannot be sent. A header-only save stores a partial revision that gets
 * completed from the previous one while the test waits, so the test polls until it loads full. The
 * cache returns a new equal instance on each lookup rather than the same object. With the system
 * property cbx.backendProcess set, a cached entry whose revision differs from the database row is
 * not returned.
 */
package com.core.cbx.data.revision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.DynamicEntityCacheManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.jms.TestBroker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DocRevisionModelTest {

	@BeforeClass
	public static void start() throws Exception {
		TestBroker.start();
		DbTestSupport.start();
	}

	@Test
	public void partialRevisionIsCompletedFromThePreviousOne() throws Exception {
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		DynamicEntity item = DynamicEntityModel.createDynamicEntity("VpoItem");
		item.put("itemNo", "1");
		vpo.put("items", new ArrayList<DynamicEntity>(Collections.singletonList(item)));
		DynamicEntityModel.saveEntity(vpo);
		// A full save stores revision 1 as a full entity with its one item.
		DynamicEntity first = DocRevisionModel.loadEntityByRevision("Vpo", vpo.getId(), 1);
		assertTrue(first.isFullEntity());
		assertEquals(1, first.getEntityCollection("items").size());

		// A header loaded with version 1 is not full, so saving it stores revision 2 from header
		// fields only.
		DynamicEntity header = DynamicEntityModel.getEntityHeaderById("Vpo", 1, vpo.getId());
		assertFalse(header.isFullEntity());
		header.put("custText1", "partial");
		DynamicEntityModel.saveEntity(header);
		DynamicEntity second = DocRevisionModel.loadEntityByRevision("Vpo", vpo.getId(), 2);
		// Polls up to 100 times at 100 ms until revision 2 loads full; its item then comes from
		// revision 1.
		for (int i = 0; i < 100 && !second.isFullEntity(); i++) {
			Thread.sleep(100);
			second = DocRevisionModel.loadEntityByRevision("Vpo", vpo.getId(), 2);
		}
		assertTrue(second.isFullEntity());
		assertEquals("partial", second.get("custText1"));
		assertEquals(1, second.getEntityCollection("items").size());
	}

	@Test
	public void secondLoadIsServedFromTheCacheAndAStaleOneIsEvictedForBackendProcesses() throws Exception {
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		DynamicEntityModel.saveEntity(vpo);
		// Removing the entry and then loading the full entity puts a fresh entry back into the
		// cache.
		DynamicEntityCacheManager.remove(vpo);
		assertNull(DynamicEntityCacheManager.get("Vpo", vpo.getId()));
		DynamicEntityModel.getFullEntity("Vpo", vpo.getId());
		DynamicEntity cached = DynamicEntityCacheManager.get("Vpo", vpo.getId());
		assertNotNull(cached);
		DynamicEntity again = DynamicEntityCacheManager.get("Vpo", vpo.getId());
		assertNotSame(cached, again);
		assertEquals(cached, again);

		// Raises REVISION to 9 in the row directly, without the cache knowing, so the cached entry
		// becomes stale.
		try (Connection conn = DaoFactory.getInstance().getConnection();
				PreparedStatement update = conn.prepareStatement("UPDATE CNT_VPO SET REVISION = 9 WHERE ID = ?")) {
			update.setString(1, vpo.getId());
			update.executeUpdate();
		}
		// The property is cleared in finally so that later tests see the normal cache behaviour.
		System.setProperty("cbx.backendProcess", "true");
		try {
			assertNull(DynamicEntityCacheManager.get("Vpo", vpo.getId()));
		} finally {
			System.clearProperty("cbx.backendProcess");
		}
		// A full load now returns revision 9 from the row.
		assertEquals(Long.valueOf(9), DynamicEntityModel.getFullEntity("Vpo", vpo.getId()).getRevision());
	}

	@Test
	public void aReferenceMetTwiceIsCachedAsProxies() throws Exception {
		DynamicEntity vendor = DynamicEntityModel.createDefaultEntity("Vendor");
		vendor.put("refNo", "VEN-CACHE");
		DynamicEntityModel.saveEntity(vendor);
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		List<DynamicEntity> selections = new ArrayList<DynamicEntity>();
		// The same Vendor is selected twice; in the cached Vpo every selection holds it as a
		// DynamicRefEntityProxy.
		for (int i = 0; i < 2; i++) {
			DynamicEntity selection = DynamicEntityModel.createDynamicEntity("SelectionField");
			selection.put("ref", vendor);
			selection.put("refEntity", "Vendor");
			selections.add(selection);
		}
		vpo.put("custSelection1", selections);
		DynamicEntityModel.saveEntity(vpo);
		for (DynamicEntity selection : DynamicEntityCacheManager.get("Vpo", vpo.getId()).getEntityCollection("custSelection1")) {
			assertTrue(selection.get("ref") instanceof DynamicRefEntityProxy);
		}
	}

	@Test
	public void aRevisionHistoryThatCannotBeSentFailsTheSave() throws Exception {
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		DynamicEntityModel.saveEntity(vpo);
		vpo.put("custText1", "unsent");
		// Points the broker URL at an address with no broker running, so the second save must fail
		// with DataException; finally restores the test broker URL for the other tests.
		System.setProperty("jms.brokerUrl", "vm://none?create=false");
		try {
			DynamicEntityModel.saveEntity(vpo);
			fail("saved without its revision history");
		} catch (DataException expected) {
			// the command could not be sent
		} finally {
			System.setProperty("jms.brokerUrl", TestBroker.URL);
		}
	}
}
