package com.core.cbx.imp.excel;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * One data row of an import sheet for one entity: the cells of a spreadsheet row, column i under
 * the i-th field id of the header.
 */
public class ExcelRow {

	private final String entityName;
	private final List<String> fieldIds;
	private final Row row;

	/**
	 * The position of a field id in fieldIds is its column index, so the list must follow the
	 * header order.
	 */
	public ExcelRow(String entityName, List<String> fieldIds, Row row) {
		this.entityName = entityName;
		this.fieldIds = fieldIds;
		this.row = row;
	}

	public List<String> getFieldIds() {
		return fieldIds;
	}

	public Object getValue(String fieldId) {
		return CellValueUtils.getCellValue(getCell(fieldId));
	}

	public String getStringValue(String fieldId) {
		return CellValueUtils.getStringCellValue(getCell(fieldId));
	}

	/**
	 * @return the cell read as the type of the entity's field, in the text form the entity gives
	 *         for such a value (a number field reads 3.0 as "3")
	 */
	public String getStringValueWithType(String fieldId) {
		FieldDefinition fd = EntityDefManager.getFieldDefinition(entityName, null, fieldId);
		Cell cell = getCell(fieldId);
		Object value;
		// A field the entity definition lacks, or a field of an unlisted type, is read as text.
		switch (fd == null ? "text" : fd.getFieldType()) {
		case "number":
			value = CellValueUtils.getLongCellValue(cell);
			break;
		case "decimal":
			value = CellValueUtils.getBigDecimalCellValue(cell);
			break;
		case "date":
		case "datetime":
			value = CellValueUtils.getDateTimeCellValue(cell);
			break;
		case "boolean":
			value = CellValueUtils.getBooleanCellValue(cell);
			break;
		default:
			return CellValueUtils.getStringCellValue(cell);
		}
		// A Long prints without a fraction, so a number cell holding 3.0 gives "3". An empty cell
		// gives null.
		return value == null ? null : value.toString();
	}

	private Cell getCell(String fieldId) {
		// A field id missing from the header gives a null cell, and so does a cell never written.
		// With duplicate ids, only the first column is read.
		int idx = fieldIds.indexOf(fieldId);
		return idx < 0 ? null : row.getCell(idx);
	}
}
