package com.core.cbx.data.search;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;

import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;

/**
 * Reads a search criterion text, as NonTerminatingNode.toString() writes it, back into nodes:
 * <pre>
 * node    := "OP(" int "," str ("," node)* ")"
 *          | "EXP(" int "," int "," str "," str "," operand ("," operand)* ")"
 * operand := int ":" str | "null"
 * str     := "null" | "'" text with ' doubled "'"
 * </pre>
 * An operator has its type and node id; an expression its type, data type, node id, data format,
 * left operand and right operands; an operand its type and value. Blanks between tokens are
 * allowed.
 */
public class SearchCriterionParser {

	/**
	 * Per-parse state, so an instance runs one parse at a time.
	 */
	private String text;
	private int pos;

	public SearchCriterionParser() {
	}

	/**
	 * @return the root node, or null for a blank text
	 * @throws DataException if the text is malformed
	 */
	public NonTerminatingNode parse(String criterion) throws DataException {
		if (StringUtils.isBlank(criterion)) {
			return null;
		}
		this.text = criterion;
		this.pos = 0;
		NonTerminatingNode node = node();
		// Any text left after the root node is malformed.
		if (more()) {
			throw error();
		}
		return node;
	}

	private NonTerminatingNode node() throws DataException {
		if (accept("OP(")) {
			int type = number();
			expect(',');
			// The string after the type is the node id.
			RelationalOperator operator = new RelationalOperator(string(), type);
			while (accept(",")) {
				operator.addChildNode(node());
			}
			expect(')');
			return operator;
		}
		if (accept("EXP(")) {
			Expression exp = new Expression(number(), 0);
			expect(',');
			exp.setDataType(number());
			expect(',');
			exp.setNodeId(string());
			expect(',');
			exp.setDataFormat(string());
			expect(',');
			exp.setLeftOperand(operand());
			LinkedList<Operand> rightOperands = new LinkedList<Operand>();
			while (accept(",")) {
				rightOperands.add(operand());
			}
			exp.setRightOperands(rightOperands);
			expect(')');
			return exp;
		}
		throw error();
	}

	private Operand operand() throws DataException {
		// A "null" operand becomes a null entry; a type 11 expression with it renders IS NULL.
		if (accept("null")) {
			return null;
		}
		int type = number();
		expect(':');
		return new Operand(type, string());
	}

	private String string() throws DataException {
		if (accept("null")) {
			return null;
		}
		expect('\'');
		StringBuilder sb = new StringBuilder();
		while (true) {
			// Reads up to the next quote; a doubled quote adds one quote and reading goes on, e.g.
			// 'it''s' gives it's.
			int quote = text.indexOf('\'', pos);
			if (quote < 0) {
				throw error();
			}
			sb.append(text, pos, quote);
			pos = quote + 1;
			if (pos < text.length() && text.charAt(pos) == '\'') {
				sb.append('\'');
				pos++;
			}
			else {
				return sb.toString();
			}
		}
	}

	private int number() throws DataException {
		// Skips blanks before the digits.
		more();
		int start = pos;
		if (pos < text.length() && text.charAt(pos) == '-') {
			pos++;
		}
		while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
			pos++;
		}
		try {
			// An empty number, a lone minus sign or an int overflow fails parseInt and is reported
			// as malformed.
			return Integer.parseInt(text.substring(start, pos));
		}
		catch (NumberFormatException e) {
			throw error();
		}
	}

	private boolean accept(String token) {
		// Blanks are skipped first; tokens match case-sensitively.
		if (more() && text.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private void expect(char c) throws DataException {
		if (!accept(String.valueOf(c))) {
			throw error();
		}
	}

	/**
	 * Skips blanks; tells whether any text is left.
	 */
	private boolean more() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return pos < text.length();
	}

	private DataException error() {
		// The position is where reading stopped, after any skipped blanks.
		return new DataException("020201", "Malformed search criterion at " + pos + ": " + text);
	}
}
