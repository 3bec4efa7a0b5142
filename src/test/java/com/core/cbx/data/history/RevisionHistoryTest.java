/*
 * Saves a Vpo twice against the started message broker and database, then reads the VpoHistory
 * rows that the revision history command writes for it. The history helper first waits until
 * revision 1 no longer loads, then gathers the rows keyed by operation. Because the map key is the
 * operation alone, a second record of the same kind would overwrite the first, so each test
 * expects at most one record per operation.
 */
package com.core.cbx.data.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.history.service.HistoryGenerateManager;
import com.core.cbx.data.revision.DocRevisionModel;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.jms.TestBroker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving a changed Vpo moves its previous revision into history records (through the
 * revision history command).
 */
public class RevisionHistoryTest {

	@BeforeClass
	public static void start() throws Exception {
		TestBroker.start();
		DbTestSupport.start();
	}

	private static DynamicEntity item(String itemNo) throws Exception {
		DynamicEntity item = DynamicEntityModel.createDynamicEntity("VpoItem");
		item.put("itemNo", itemNo);
		return item;
	}

	/**
	 * @return the Vpo's history records by operation, once its revision 1 is moved into history
	 */
	private static Map<String, String> history(String id) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds; if revision 1 still loads after that,
		// the assertions show whatever has been recorded so far.
		for (int i = 0; i < 100 && DocRevisionModel.loadEntityByRevision("Vpo", id, 1) != null; i++) {
			Thread.sleep(100);
		}
		Criterion c = new Criterion("VpoHistory");
		c.addRestriction(Restriction.eq("parentId", id));
		Map<String, String> records = new TreeMap<String, String>();
		// Each value ends with docRevision, which is 2 for the second save in these tests.
		for (DynamicEntity h : DynamicEntityModel.findEntities(c, false)) {
			records.put(h.getString("operation"), h.get("path") + " | " + h.get("valueBefore") + " -> "
					+ h.get("valueAfter") + " | " + h.get("docRevision"));
		}
		return records;
	}

	@Test
	public void savingAChangedVpoRecordsItsRevisionHistory() throws Exception {
		// The first save of items A and B stores revision 1, the state that the second save is
		// compared with.
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		vpo.put("custText1", "before");
		List<DynamicEntity> items = new ArrayList<DynamicEntity>();
		items.add(item("A"));
		items.add(item("B"));
		vpo.put("items", items);
		DynamicEntityModel.saveEntity(vpo);

		DynamicEntity doc = DynamicEntityModel.getFullEntity("Vpo", vpo.getId());
		doc.put("custText1", "after");
		doc.put("custText2", "untracked");
		// Deleting A (internalSeqNo 1) and adding C (internalSeqNo 3) give the delete [1] and add
		// [3] records; custText2 is not tracked, so it adds none.
		doc.getEntityCollection("items").iterator().next().setDeletedEntity();
		doc.getEntityCollection("items").add(item("C"));
		DynamicEntityModel.saveEntity(doc);

		Map<String, String> records = history(vpo.getId());
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("{lbl.changeHistory.operation.change}", "{lbl.vpo.header} > {lbl.vpo.custText1} | before -> after | 2");
		expected.put("{lbl.changeHistory.operation.add}", "{lbl.vpo.items} [3] | null -> null | 2");
		expected.put("{lbl.changeHistory.operation.delete}", "{lbl.vpo.items} [1] | null -> null | 2");
		assertEquals(expected, records);

		// A copy carries the revision of its source, but its id has no earlier revision stored.
		DynamicEntity copy = DynamicEntityModel.copyForHistory(doc);
		assertTrue(HistoryGenerateManager.generateRevisionHistory(copy, copy.getRevision() - 1).isEmpty());
	}

	@Test
	public void aHeaderOnlySaveRecordsOnlyTheHeaderChange() throws Exception {
		// Saving a header loaded without its items records no item deletions: the only record is
		// the custText1 change.
		DynamicEntity vpo = DbTestSupport.newVpo("before", "A", "B");
		DynamicEntityModel.saveEntity(vpo);
		DynamicEntity header = DynamicEntityModel.getEntityHeaderById("Vpo", vpo.getId());
		header.put("custText1", "after");
		DynamicEntityModel.saveEntity(header);
		assertEquals(Collections.singletonMap("{lbl.changeHistory.operation.change}",
				"{lbl.vpo.header} > {lbl.vpo.custText1} | before -> after | 2"), history(vpo.getId()));
	}
}
