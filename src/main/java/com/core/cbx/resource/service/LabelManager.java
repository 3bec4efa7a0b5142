package com.core.cbx.resource.service;

import java.util.Locale;

public class LabelManager {

	public static LabelManager getInstance() {
		throw new UnsupportedOperationException("not yet: Import helpers and the session registry");
	}

	public String getLabel(String arg0, Locale arg1) {
		throw new UnsupportedOperationException("not yet: Import helpers and the session registry");
	}
}
