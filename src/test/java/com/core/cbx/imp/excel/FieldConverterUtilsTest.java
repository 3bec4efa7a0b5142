/*
 * Checks FieldConverterUtils.findChildEntity, which takes an imported row entity and its Excel row
 * and, by the row action, finds, marks or adds a child in the parent's items. It also checks
 * needReplaceCancelEntity, which reads system settings. Row entities and parents are built in
 * memory; only the settings test writes to the database, through setting().
 */
package com.core.cbx.imp.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.imp.ImportConstants;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.imp.exception.FieldConversionException;

import java.sql.Connection;
import java.sql.PreparedStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.BeforeClass;
import org.junit.Test;

public class FieldConverterUtilsTest {

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
	}

	/**
	 * JUnit builds a new test instance per method, so each test starts with an empty map.
	 */
	private final Map<String, DynamicEntity> refs = new HashMap<String, DynamicEntity>();

	/**
	 * Strings become string cells and everything else becomes a numeric cell, so the integer 3 is
	 * read back as 3.0.
	 */
	private static ExcelRow row(List<String> fieldIds, Object... values) {
		Row row = new HSSFWorkbook().createSheet().createRow(0);
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof String) {
				row.createCell(i).setCellValue((String) values[i]);
			} else {
				row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
			}
		}
		return new ExcelRow("VpoItem", fieldIds, row);
	}

	/**
	 * A null action leaves FIELD_ROW_ACTION null, which the tests use for existing children.
	 */
	private static DynamicEntity item(Integer action, String field, Object value) {
		DynamicEntity e = new DynamicEntityImp("VpoItem", 1);
		e.put(field, value);
		e.setInitiated();
		e.put(ImportConstants.FIELD_ROW_ACTION, action);
		return e;
	}

	private static DynamicEntity parent(DynamicEntity... items) {
		DynamicEntity vpo = new DynamicEntityImp("Vpo", 1);
		vpo.put("items", new ArrayList<DynamicEntity>(Arrays.asList(items)));
		return vpo;
	}

	@Test
	public void updateMatchesKeyByIdReferenceOrSequenceNumber() throws Exception {
		DynamicEntity byId = item(null, "id", "A1");
		DynamicEntity byRef = item(null, "refNo", "R2");
		DynamicEntity bySeq = item(null, "internalSeqNo", 3L);
		DynamicEntity vpo = parent(byId, byRef, bySeq);
		// Each key is matched by a different field: A1 by id, R2 by refNo and 3 by internalSeqNo.
		Object[][] keys = {{"A1", byId}, {"R2", byRef}, {3, bySeq}};
		for (Object[] key : keys) {
			// The row entity's own id, new, must not replace the matched child's id, as the A1
			// check after the loop shows.
			DynamicEntity rowEntity = item(ImportConstants.ROW_ACTION_UPDATE, "id", "new");
			rowEntity.put("custText1", "changed");
			DynamicEntity holder = new DynamicEntityImp("Vpo", 1);
			holder.put("firstItem", rowEntity);
			List<ExcelFieldInfo> proxies = new ArrayList<ExcelFieldInfo>(Arrays.asList(new ExcelFieldInfo(holder, "firstItem")));
			DynamicEntity found = FieldConverterUtils.findChildEntity(vpo, rowEntity, proxies, refs,
					row(Arrays.asList("custText1", "_Key"), "changed", key[0]));
			assertSame(key[1], found);
			assertEquals("changed", found.getString("custText1"));
			// The match gets the row's value and a link back to the parent. It also takes the row
			// entity's place in the holder, which empties the proxy list.
			assertSame(vpo, found.get(ImportConstants.FIELD_PARENT));
			assertSame(found, holder.get("firstItem"));
			assertTrue(proxies.isEmpty());
		}
		assertEquals("A1", byId.getId());
		// The numeric key cell 3 is stored in refs under its text, 3.0.
		assertSame(bySeq, refs.get("3.0"));
	}

	@Test
	public void updateMatchesKeyLookupFieldsWithTheirTypes() throws Exception {
		DynamicEntity first = item(null, "itemNo", "X");
		first.put("internalSeqNo", 1L);
		DynamicEntity second = item(null, "itemNo", "X");
		second.put("internalSeqNo", 2L);
		DynamicEntity found = FieldConverterUtils.findChildEntity(parent(first, second),
				item(ImportConstants.ROW_ACTION_UPDATE, "itemNo", "X"), new ArrayList<ExcelFieldInfo>(), refs,
				row(Arrays.asList("_Key_itemNo_internalSeqNo", "itemNo", "internalSeqNo"), "", "X", 2));
		assertSame(second, found);
	}

	@Test
	public void deleteMarksTheMatchAndAddAppendsToANewCollection() throws Exception {
		DynamicEntity child = item(null, "id", "A1");
		DynamicEntity vpo = parent(child);
		ExcelRow row = row(Arrays.asList("_Key"), "A1");
		assertSame(child, FieldConverterUtils.findChildEntity(vpo, item(ImportConstants.ROW_ACTION_DELETE, "id", null),
				new ArrayList<ExcelFieldInfo>(), refs, row));
		assertTrue(child.isDeletedEntity());
		DynamicEntity missing = item(ImportConstants.ROW_ACTION_DELETE, "id", null);
		// With no child for B9, the row entity itself comes back.
		assertSame(missing, FieldConverterUtils.findChildEntity(vpo, missing, new ArrayList<ExcelFieldInfo>(), refs,
				row(Arrays.asList("_Key"), "B9")));

		DynamicEntity empty = new DynamicEntityImp("Vpo", 1);
		DynamicEntity added = item(ImportConstants.ROW_ACTION_ADD, "itemNo", "N");
		// The parent has no items collection, so the add creates one holding just the row entity.
		FieldConverterUtils.findChildEntity(empty, added, new ArrayList<ExcelFieldInfo>(), refs, row);
		Collection<DynamicEntity> items = empty.getEntityCollection("items");
		assertEquals(Arrays.asList(added), new ArrayList<DynamicEntity>(items));
	}

	@Test(expected = FieldConversionException.class)
	public void refusesAddWithLookup() throws Exception {
		FieldConverterUtils.findChildEntity(parent(), item(ImportConstants.ROW_ACTION_ADD_WITH_LOOKUP, "id", null),
				new ArrayList<ExcelFieldInfo>(), refs, row(Arrays.asList("_Key"), "A1"));
	}

	private static void setting(String key, String value) throws Exception {
		Connection conn = DaoFactory.getInstance().getConnection();
		// A null value deletes the key in domain /; any other value inserts or updates it by key
		// and domain.
		try (PreparedStatement ps = conn.prepareStatement(value == null
				? "DELETE FROM SYSTEM_CONFIG WHERE CONFIG_KEY = ? AND DOMAIN_ID = '/'"
				: "MERGE INTO SYSTEM_CONFIG (CONFIG_KEY, DOMAIN_ID, CONFIG_VALUE) KEY (CONFIG_KEY, DOMAIN_ID) VALUES (?, '/', ?)")) {
			ps.setString(1, key);
			if (value != null) {
				ps.setString(2, value);
			}
			ps.executeUpdate();
		} finally {
			// The connection is closed here, after try-with-resources has closed the statement.
			DBUtility.close(conn);
		}
	}

	@Test
	public void replacingACanceledDocumentFollowsTheModuleSettingFirst() throws Exception {
		DynamicEntity vpo = new DynamicEntityImp("Vpo", 1);
		vpo.put("docStatus", "canceled");
		// With no setting, a canceled Vpo is not replaced.
		assertFalse(FieldConverterUtils.needReplaceCancelEntity(vpo));
		setting("import.reactivateCanceledDoc", "true");
		try {
			assertTrue(FieldConverterUtils.needReplaceCancelEntity(vpo));
			// The module key for vpo overrides the global one.
			setting("import.vpo.reactivateCanceledDoc", "false");
			assertFalse(FieldConverterUtils.needReplaceCancelEntity(vpo));
			vpo.put("docStatus", "active");
			setting("import.vpo.reactivateCanceledDoc", "true");
			// An active document is not replaced, even with both keys true.
			assertFalse(FieldConverterUtils.needReplaceCancelEntity(vpo));
			DynamicEntity item = new DynamicEntityImp("VpoItem", 1);
			item.put("docStatus", "canceled");
			// A canceled VpoItem is not replaced while both keys are true.
			assertFalse(FieldConverterUtils.needReplaceCancelEntity(item));
		} finally {
			// Both keys are removed so later tests see the default.
			setting("import.reactivateCanceledDoc", null);
			setting("import.vpo.reactivateCanceledDoc", null);
		}
	}
}
