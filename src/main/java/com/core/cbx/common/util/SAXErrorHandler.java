package com.core.cbx.common.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the warnings and errors of a parse instead of stopping at the first.
 */
public class SAXErrorHandler implements ErrorHandler {

	private final List<String> errors = new ArrayList<String>();

	public void warning(SAXParseException e) {
		add("Warning", e);
	}

	public void error(SAXParseException e) {
		add("Error", e);
	}

	/**
	 * Recorded, not thrown; callers must check getAllErrors() after parsing.
	 */
	public void fatalError(SAXParseException e) {
		add("Fatal", e);
	}

	public List<String> getAllErrors() {
		// The live list, not a copy.
		return errors;
	}

	private void add(String level, SAXParseException e) {
		errors.add(level + " at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage());
	}
}
