/*
 * Tests the basic conversions: DateTime parsing with a pattern or with none, the Long, BigDecimal
 * and DateTime converters on text, numbers and blanks, and MessageTranslator placeholders.
 */
package com.core.cbx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.core.cbx.common.convert.BigDecimalConverter;
import com.core.cbx.common.convert.LongConverter;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.MessageTranslator;
import com.core.cbx.data.convert.DateTimeConverter;
import com.core.cbx.data.entity.DynamicEntityImp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class FoundationTest {

	@Test
	public void dateTimeParsesWithAndWithoutFormat() {
		DateTime d = DateTime.parseToDateTime("31/01/2024", "dd/MM/yyyy");
		assertEquals("2024-01-31 00:00:00", d.toString());
		assertEquals("2024-02-01 00:00:00", d.plusDays(1).toString());
		// With a null format, the text "2024-01-31" yields the same DateTime as the patterned
		// parse.
		assertEquals(d, DateTime.parseToDateTime("2024-01-31", null));
		assertEquals(new DateTime(d.getMilliseconds(TimeZone.getDefault())), d);
		try {
			// Text that does not match the given pattern throws IllegalArgumentException.
			DateTime.parseToDateTime("2024-01-31", "dd/MM/yyyy");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void convertersTakeNumbersTextAndBlank() {
		assertEquals(Long.valueOf(12), new LongConverter().doConvert(" 12 "));
		assertEquals(Long.valueOf(3), new LongConverter().doConvert(3.0d));
		assertNull(new LongConverter().doConvert(""));
		assertEquals(new BigDecimal("1.5"), new BigDecimalConverter().doConvert(1.5d));
		assertEquals(new DateTime(0L), new DateTimeConverter().doConvert(new Date(0L)));
		try {
			// A fractional value is rejected with ArithmeticException instead of being rounded.
			new LongConverter().doConvert("1.5");
			fail();
		} catch (ArithmeticException expected) {
		}
	}

	@Test
	public void translatorFillsBothPlaceholderForms() {
		DynamicEntityImp e = new DynamicEntityImp("Vpo", 1);
		e.put("prefix", "VPO");
		e.put("seq", 7);
		// Both $name and ${name} are filled from the entity, and an unknown name becomes empty
		// text, so prefix VPO and seq 7 give "VPO-7-".
		assertEquals("VPO-7-", new MessageTranslator().translate("$prefix-${seq}-$missing", e));
	}
}
