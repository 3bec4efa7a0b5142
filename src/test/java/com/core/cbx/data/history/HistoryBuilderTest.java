/*
 * Unit-tests DefaultHistoryBuilder and HistoryUtil in memory: entities are DynamicEntityImp
 * instances, and history definitions go into the context map under "HistoryDef_" plus the entity
 * name. The history helper turns each produced record into one TreeMap entry, so a test compares
 * the whole set in one assertEquals, whatever order the builder produced them in. A label key
 * "a/b" shows up as the path "{a} > {b}", and records for child items add "[internalSeqNo]".
 */
package com.core.cbx.data.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.history.builder.DefaultHistoryBuilder;
import com.core.cbx.data.history.renderer.Renderer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The history rules on two in-memory revisions of a Vpo, with the history definitions in the context.
 */
public class HistoryBuilderTest {

	/** Writes its parameters as the value after. */
	public static class ParamRenderer implements Renderer {
		private Map<String, String> params;

		/**
		 * Ignores the history context and writes the String form of the params map, so a test can
		 * see how the renderer parameter string was parsed.
		 */
		public void renderer(DynamicEntity history, Map<String, Object> context) {
			history.put("valueAfter", String.valueOf(params));
		}

		public void setParams(Map<String, String> params) {
			this.params = params;
		}
	}

	/**
	 * Fields come as name/value pairs; an odd count would index past the end of the array.
	 */
	private static DynamicEntity entity(String name, Object... fields) {
		DynamicEntity e = new DynamicEntityImp(name, 1);
		for (int i = 0; i < fields.length; i += 2) {
			e.put((String) fields[i], fields[i + 1]);
		}
		return e;
	}

	/**
	 * Extra pairs are put on a throwaway entity named "x" and copied over with putAll.
	 */
	private static DynamicEntity item(String fieldId, long level, String labelKey, Object... more) {
		DynamicEntity item = entity("HistoryDefItem", "fieldId", fieldId, "trackingLevel", level, "labelKey", labelKey);
		item.putAll(entity("x", more));
		return item;
	}

	/**
	 * Each Vpo has id "V1" and each item has parentId "V1", so from and to act as two revisions of
	 * one document.
	 */
	private static DynamicEntity vpo(long revision, String text1, String text2, DynamicEntity... items) {
		return entity("Vpo", "id", "V1", "revision", revision, "custText1", text1, "custText2", text2,
				"items", new ArrayList<DynamicEntity>(Arrays.asList(items)));
	}

	private static DynamicEntity vpoItem(long seq, String id, String text1) {
		return entity("VpoItem", "id", id, "internalSeqNo", seq, "parentId", "V1", "custText1", text1);
	}

	/** Records by operation, field and item, as "operation field item: path | before -> after". */
	private static Map<String, String> history(DynamicEntity to, DynamicEntity from, String detailClass) {
		Map<String, Object> context = new HashMap<String, Object>();
		// custText2 has tracking level 0, and its change from "x" to "y" in the first test
		// produces no record, so level 0 is not tracked.
		context.put("HistoryDef_Vpo", entity("HistoryDef", "historyDefItems", Arrays.asList(
				item("custText1", 1, "lbl.header/lbl.text1", "detailRendererClass", detailClass,
						"detailRendererParam", "a=1; b"),
				item("custText2", 0, "lbl.text2"), item("items", 1, "lbl.items"))));
		context.put("HistoryDef_VpoItem", entity("HistoryDef", "historyDefItems", Arrays.asList(
				item("custText1", 1, "lbl.items/lbl.itemText1"), item("items", 1, "lbl.items"))));
		// The builder holds the older revision; getHistory compares the newer one against it,
		// using the definitions in the context.
		Collection<DynamicEntity> records = new DefaultHistoryBuilder(from, 1L).getHistory(to, context);
		Map<String, String> result = new TreeMap<String, String>();
		for (DynamicEntity h : records) {
			assertEquals("VpoHistory", h.getEntityName());
			result.put(h.get("operation") + " " + h.get("fieldId") + " " + h.get("itemId"),
					h.get("path") + " | " + h.get("valueBefore") + " -> " + h.get("valueAfter"));
		}
		return result;
	}

	@Test
	public void recordsChangesAddsAndDeletesMatchedByInternalSeqNo() {
		// Items are matched by internalSeqNo: 1 is unchanged and yields no record; 2 changes text,
		// giving a change record on I2 with path [2]; 3 is missing from to and 5 is marked
		// deleted, each giving a delete; 4 is new and gives an add. Add and delete records carry
		// no values, hence "null -> null".
		DynamicEntity from = vpo(1, "a", "x", vpoItem(1, "I1", "same"), vpoItem(2, "I2", "old"),
				vpoItem(3, "I3", "gone"), vpoItem(5, "I5", "removed now"));
		DynamicEntity deleted = vpoItem(5, "I5", "removed now");
		deleted.setDeletedEntity();
		DynamicEntity to = vpo(2, "b", "y", vpoItem(1, "I1", "same"), vpoItem(2, "I2", "new"),
				vpoItem(4, "I4", "added"), deleted);
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("{lbl.changeHistory.operation.change} custText1 null", "{lbl.header} > {lbl.text1} | a -> b");
		expected.put("{lbl.changeHistory.operation.change} custText1 I2",
				"{lbl.items} > {lbl.itemText1} [2] | old -> new");
		expected.put("{lbl.changeHistory.operation.add} items I4", "{lbl.items} [4] | null -> null");
		expected.put("{lbl.changeHistory.operation.delete} items I3", "{lbl.items} [3] | null -> null");
		expected.put("{lbl.changeHistory.operation.delete} items I5", "{lbl.items} [5] | null -> null");
		assertEquals(expected, history(to, from, null));
	}

	@Test
	public void loadsRendererByClassNameWithParams() {
		// Only custText1 changes, and the renderer named by its class writes "{a=1, b=}": the
		// parameter "a=1; b" yields key a with value 1 and key b with an empty value, while
		// valueBefore stays null.
		Map<String, String> records = history(vpo(2, "b", "x"), vpo(1, "a", "x"),
				ParamRenderer.class.getName());
		assertEquals("{lbl.header} > {lbl.text1} | null -> {a=1, b=}",
				records.get("{lbl.changeHistory.operation.change} custText1 null"));
	}

	@Test
	public void comparesValues() throws Exception {
		// An empty string counts as equal to null, 1L equals 1.00 despite the scale, and entities
		// compare by id alone, so the extra field a makes no difference.
		assertFalse(HistoryUtil.isValueChanged("", null));
		assertFalse(HistoryUtil.isValueChanged(1L, new BigDecimal("1.00")));
		assertFalse(HistoryUtil.isValueChanged(entity("Vpo", "id", "1", "a", 1), entity("Vpo", "id", "1")));
		assertTrue(HistoryUtil.isValueChanged(entity("Vpo", "id", "1"), entity("Vpo", "id", "2")));
	}

	@Test
	public void comparesSelectionsByTheirSelectedEntities() throws Exception {
		// Selections compare by the entity in ref: the deleted entry and the entry id S9 are
		// ignored, so the lists match; against a Vpo with no selections they differ.
		DynamicEntity dropped = entity("SelectionField", "ref", entity("Codelist", "id", "C2"));
		dropped.setDeletedEntity();
		DynamicEntity to = entity("Vpo", "sel", Arrays.asList(entity("SelectionField", "ref", entity("Codelist", "id", "C1")), dropped));
		DynamicEntity from = entity("Vpo", "sel", Arrays.asList(entity("SelectionField", "id", "S9", "ref", entity("Codelist", "id", "C1"))));
		assertFalse(HistoryUtil.isSelectionFieldChanged(to, from, "sel"));
		assertTrue(HistoryUtil.isSelectionFieldChanged(to, entity("Vpo"), "sel"));
		assertNull(HistoryUtil.getHistoryDefItem(null, "sel"));
	}
}
