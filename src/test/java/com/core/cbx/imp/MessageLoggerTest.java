/*
 * Checks how MessageLogger formats lines: INFO and ERR prefixes, a cell address, a Line or Raw
 * Line marker taken from the entity's row fields, and a bracket with the entity and field labels.
 * The first test also runs FieldConverterUtils.findChildEntity, which matches an Excel row to a
 * child so that the child carries the row's line.
 */
package com.core.cbx.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.imp.excel.ExcelFieldInfo;
import com.core.cbx.imp.excel.ExcelRow;
import com.core.cbx.imp.excel.FieldConverterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageLoggerTest {

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
	}

	private static DynamicEntity item(String refRow, String rawRow) {
		DynamicEntity e = new DynamicEntityImp("VpoItem", 1);
		e.put(ImportConstants.FIELD_REF_ROW, refRow);
		e.put(ImportConstants.FIELD_RAW_ROW, rawRow);
		return e;
	}

	@Test
	public void sheetRowMatchedToItsChildIsReportedWithLineAndLabels() throws Exception {
		Row row = new HSSFWorkbook().createSheet().createRow(4);
		row.createCell(0).setCellValue(7);
		row.createCell(1).setCellValue(" X-1 ");
		ExcelRow excelRow = new ExcelRow("VpoItem", Arrays.asList("_Key", "itemNo"), row);
		DynamicEntity child = new DynamicEntityImp("VpoItem", 1);
		// Cell 0 holds 7 under the _Key column, which matches this sequence number.
		child.put("internalSeqNo", 7L);
		DynamicEntity vpo = new DynamicEntityImp("Vpo", 1);
		vpo.put("items", new ArrayList<DynamicEntity>(Arrays.asList(child)));
		DynamicEntity rowEntity = item(String.valueOf(row.getRowNum() + 1), null);
		rowEntity.setInitiated();
		rowEntity.put(ImportConstants.FIELD_ROW_ACTION, ImportConstants.ROW_ACTION_UPDATE);
		rowEntity.put("itemNo", excelRow.getStringValue("itemNo"));

		DynamicEntity found = FieldConverterUtils.findChildEntity(vpo, rowEntity, new ArrayList<ExcelFieldInfo>(),
				new HashMap<String, DynamicEntity>(), excelRow);
		assertSame(child, found);
		// The padded cell text is trimmed before it is copied onto the matched child.
		assertEquals("X-1", found.getString("itemNo"));
		MessageLogger logger = new MessageLogger();
		logger.error(found, "itemNo", "duplicate");
		assertEquals("ERR:  Line 5 [Vendor Order, Item No.]: duplicate\n", logger.getMessage());
		assertTrue(logger.hasError());
	}

	@Test
	public void formatsFollowTheRowMarkersAndTheField() {
		MessageLogger logger = new MessageLogger();
		// Row index 4 and column index 2 give cell C5.
		logger.log(4, 2, "read");
		logger.log("plain");
		assertFalse(logger.hasError());
		// A blank ref row falls back to raw row 9; custText1 is printed as given, while itemNo
		// below gets a label.
		logger.error(item(" ", "9"), "custText1", "a");
		logger.error(item(null, "9"), null, "b");
		// A null ref row with an empty raw row gives no line marker. Null, blank or empty field
		// ids leave only the entity label.
		logger.error(item(null, ""), "itemNo", "c");
		logger.error(item(null, null), " ", "d");
		logger.error(item("5", null), "", "e");
		// A plain entity name is used as given, along with its field.
		logger.error("Unknown", "f1", "f");
		assertEquals("INFO: Cell C5: read\nplain\n"
				+ "ERR:  Raw Line 9 [Vendor Order, custText1]: a\n"
				+ "ERR:  Raw Line 9 [Vendor Order]: b\n"
				+ "ERR:  [Vendor Order, Item No.]: c\n"
				+ "ERR:  [Vendor Order]: d\n"
				+ "ERR:  Line 5 [Vendor Order]: e\n"
				+ "ERR:  [Unknown, f1]: f\n", logger.getMessage());
		assertTrue(logger.hasError());
	}
}
