/*
 * Checks the CellValueUtils readers on one row of six cells: number, padded text, boolean, blank,
 * formula and date, each read through the typed getters.
 */
package com.core.cbx.imp.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.core.cbx.common.type.DateTime;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

public class CellValueUtilsTest {

	@Test
	public void readsEachCellTypeAsDocumented() throws Exception {
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			Row row = wb.createSheet().createRow(2);
			row.createCell(0).setCellValue(3.0);
			row.createCell(1).setCellValue("  abc ");
			row.createCell(2).setCellValue(true);
			row.createCell(3);
			row.createCell(4).setCellFormula("A3*2");
			// A formula set with setCellFormula has no cached result until it is evaluated; A3 is
			// the 3.0 cell, so the result is 6.
			wb.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(row.getCell(4));
			row.createCell(5).setCellValue(new GregorianCalendar(2024, 0, 31).getTime());

			assertEquals(3.0, CellValueUtils.getCellValue(row.getCell(0)));
			assertEquals(Long.valueOf(3), CellValueUtils.getLongCellValue(row.getCell(0)));
			// BigDecimal equality counts scale, so the value must come back as 3.0, not 3.
			assertEquals(new BigDecimal("3.0"), CellValueUtils.getBigDecimalCellValue(row.getCell(0)));
			assertEquals(Boolean.FALSE, CellValueUtils.getBooleanCellValue(row.getCell(0)));
			assertEquals("abc", CellValueUtils.getStringCellValue(row.getCell(1)));
			assertNull(CellValueUtils.getLongCellValue(row.getCell(1)));
			assertEquals(Boolean.TRUE, CellValueUtils.getBooleanCellValue(row.getCell(2)));
			// A true boolean reads as the string 1.
			assertEquals("1", CellValueUtils.getStringCellValue(row.getCell(2)));
			assertNull(CellValueUtils.getCellValue(row.getCell(3)));
			assertEquals(Boolean.FALSE, CellValueUtils.getBooleanCellValue(row.getCell(3)));
			assertEquals(6.0, CellValueUtils.getCellValue(row.getCell(4)));
			assertEquals(Long.valueOf(6), CellValueUtils.getLongCellValue(row.getCell(4)));
			// Column index 4 on row index 2 is E3.
			assertEquals("E3", CellValueUtils.getCellLocation(row.getCell(4)));
			// Calendar month 0 is January, which is read back as month 1.
			assertEquals(new DateTime(2024, 1, 31, 0, 0, 0), CellValueUtils.getDateTimeCellValue(row.getCell(5)));
			assertNull(CellValueUtils.getDateTimeCellValue(row.getCell(1)));
		}
	}
}
