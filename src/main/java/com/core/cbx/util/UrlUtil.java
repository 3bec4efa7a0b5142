package com.core.cbx.util;

import com.core.cbx.conf.service.SystemConfigManager;

/**
 * Addresses of the server.
 */
public class UrlUtil {

	/**
	 * @return the setting system.server.url of the root domain
	 */
	public static String getServerUrl() {
		// Gives "/" when the setting is not found.
		return SystemConfigManager.getInstance().getConfigValue("system.server.url", "/");
	}
}
