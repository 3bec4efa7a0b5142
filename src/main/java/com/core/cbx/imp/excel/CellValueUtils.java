/*
 * Turns Apache POI cells into plain Java values for import. getCellValue reduces a cell, or a
 * formula cell's cached result, to a Double, a trimmed String, a Boolean or null. The other
 * getters start from that value and convert it with the project converters, logging and returning
 * null instead of throwing when conversion fails. Booleans map to the strings "1" and "0" in both
 * directions.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.common.convert.BigDecimalConverter;
import com.core.cbx.common.convert.LongConverter;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.convert.DateTimeConverter;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;

public final class CellValueUtils {

    private static final CNTLogger LOGGER = LogFactory.getLogger(CellValueUtils.class);
    private static final String STRING_BOOLEAN_FALSE = "0";
    private static final String STRING_BOOLEAN_TRUE = "1";

    private CellValueUtils() {
        // Do Nothing
    }

    /**
     * Gives A1-style text: column index 0 and row index 0 give "A1".
     */
    public static String getCellLocation(Cell cell) {
        if (cell == null) {
            return "Cell is null";
        }
        return CellReference.convertNumToColString(cell.getColumnIndex()) + (cell.getRowIndex() + 1);
    }

    public static String getStringCellValue(Cell cell) {
        return getStringValue(getCellValue(cell));
    }

    /**
     * Numbers keep Java's double text, so a numeric cell holding 5 gives "5.0"; true gives "1" and
     * false gives "0".
     */
    public static String getStringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Boolean) {
            if ((Boolean) value) {
                return STRING_BOOLEAN_TRUE;
            } else {
                return STRING_BOOLEAN_FALSE;
            }
        } else if (value instanceof Double) {
            return Double.toString((Double) value);
        } else {
            return value.toString();
        }
    }

    public static Boolean getBooleanCellValue(Cell cell) {
        Object value = getCellValue(cell);
        return getBooleanValue(value);
    }

    /**
     * Null gives FALSE; a Double is true only when it equals 1.0; anything else is true only when
     * its text is exactly "1", so "true" or "yes" give false.
     */
    public static Boolean getBooleanValue(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Double) {
            return Double.valueOf(STRING_BOOLEAN_TRUE).equals(value);
        } else {
            return STRING_BOOLEAN_TRUE.equals(value.toString());
        }
    }

    public static Long getLongCellValue(Cell cell) {
        Object value = getCellValue(cell);
        return getLongValue(value);
    }

    /**
     * Any converter exception is logged at info level and turned into a null result.
     */
    public static Long getLongValue(Object value) {
        try {
            LongConverter converter = new LongConverter();
            return converter.doConvert(value);
        } catch (Exception e) {
            LOGGER.info("Cannot convert cell value to Long, value = " + value);
            return null;
        }
    }

    public static BigDecimal getBigDecimalCellValue(Cell cell) {
        Object value = getCellValue(cell);
        try {
            BigDecimalConverter converter = new BigDecimalConverter();
            return converter.doConvert(value);
        } catch (Exception e) {
            LOGGER.info("Cannot convert cell value to BigDecimal, value = " + value);
            return null;
        }
    }

    public static DateTime getDateTimeCellValue(Cell cell) {
        Object value = getCellValue(cell);
        try {
            // A numeric cell is read as a spreadsheet date serial and turned into a java.util.Date
            // before conversion; strings go to the converter as they are.
            if (value instanceof Double) {
                value = DateUtil.getJavaDate((Double) value);
            }
            DateTimeConverter converter = new DateTimeConverter();
            return converter.doConvert(value);
        } catch (Exception e) {
            LOGGER.info("Cannot convert cell value to DateTime, value = " + value);
            return null;
        }
    }

    /**
     * A null cell gives null, like a blank one.
     */
    public static Object getCellValue(Cell cell) {
        Object value = null;
        if (cell == null) {
            return value;
        }

        // A formula cell is read as the result the sheet holds for it, by that result's type.
        int cellType = cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType()
                : cell.getCellType();
        switch (cellType) {
        case Cell.CELL_TYPE_NUMERIC:
            value = cell.getNumericCellValue();
            break;
        case Cell.CELL_TYPE_STRING:
            // Trimming leaves whitespace-only text as an empty string, not null.
            value = StringUtils.trim(cell.getStringCellValue());
            break;
        case Cell.CELL_TYPE_BLANK:
            value = null;
            break;
        case Cell.CELL_TYPE_BOOLEAN:
            value = cell.getBooleanCellValue();
            break;
        // Error cells and any other type, including a formula whose cached result is an error, end
        // here as null.
        default:
            LOGGER.debug("Value is [NOT SUPPORT]");
            value = null;
            break;
        }
        return value;
    }
}
