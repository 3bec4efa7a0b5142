package com.core.cbx.util;


public class UrlUtil {

	public static String getServerUrl() {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
