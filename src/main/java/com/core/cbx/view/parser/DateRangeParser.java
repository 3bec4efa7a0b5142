package com.core.cbx.view.parser;

import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.Operand;

import java.time.LocalDate;
import java.util.LinkedList;

/**
 * Turns the DateRange value of a view's search (see
 * {@link com.core.cbx.view.entity.ViewSearching}) into a restriction on a date field, from the
 * first to the last day of the range, both included. The values:
 * <ul>
 * <li>TODAY: today</li>
 * <li>YESTERDAY: yesterday</li>
 * <li>LAST_7_DAYS: the seven days ending today</li>
 * <li>LAST_30_DAYS: the thirty days ending today</li>
 * </ul>
 */
public class DateRangeParser {

	/**
	 * @return a between expression (type 19) of dates on the field
	 * @throws IllegalArgumentException for a value not listed above
	 */
	public Expression parse(String dateRange, String fieldId) {
		// Takes now() once, so both ends come from the same day even across midnight. It uses the
		// JVM default zone.
		LocalDate to = LocalDate.now();
		LocalDate from;
		if ("TODAY".equals(dateRange)) {
			from = to;
		}
		else if ("YESTERDAY".equals(dateRange)) {
			// A one-day range: from and to are both yesterday.
			to = to.minusDays(1);
			from = to;
		}
		else if ("LAST_7_DAYS".equals(dateRange)) {
			// minusDays(6) gives seven days, both ends included: day 10 gives day 4 to day 10.
			from = to.minusDays(6);
		}
		else if ("LAST_30_DAYS".equals(dateRange)) {
			// minusDays(29) gives thirty days, both ends included: day 30 gives day 1 to day 30.
			from = to.minusDays(29);
		}
		else {
			// Null and unknown values both land here.
			throw new IllegalArgumentException("Unknown date range " + dateRange);
		}
		Expression exp = new Expression(19, 3);
		exp.setLeftOperand(new Operand(fieldId));
		LinkedList<Operand> operands = new LinkedList<Operand>();
		// LocalDate.toString is ISO yyyy-MM-dd, the form the data format below names.
		operands.add(new Operand(Operand.STATIC, from.toString()));
		operands.add(new Operand(Operand.STATIC, to.toString()));
		exp.setRightOperands(operands);
		exp.setDataFormat("YYYY-MM-DD");
		return exp;
	}
}
