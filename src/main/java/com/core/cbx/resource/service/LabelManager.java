package com.core.cbx.resource.service;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Display labels by key and locale, from the resource bundle com/core/cbx/resource/labels
 * (labels.properties, labels_xx.properties); a key with no label gives the key itself.
 */
public class LabelManager {

	private static final String BUNDLE = "com.core.cbx.resource.labels";
	private static final LabelManager INSTANCE = new LabelManager();
	/**
	 * The no-fallback control never tries the JVM default locale. Only the parent chain down to
	 * labels.properties is searched.
	 */
	private static final ResourceBundle.Control CONTROL = ResourceBundle.Control
			.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	public static LabelManager getInstance() {
		return INSTANCE;
	}

	public String getLabel(String key, Locale locale) {
		try {
			// A null locale reads labels.properties only. A missing bundle also throws
			// MissingResourceException, so every key then gives itself.
			return ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.ROOT : locale, CONTROL).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
