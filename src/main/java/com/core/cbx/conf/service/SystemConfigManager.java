package com.core.cbx.conf.service;

import com.core.cbx.data.exception.DataException;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings: the bootstrap settings of system.properties (a system property of the same key wins)
 * and the domain settings of the SYSTEM_CONFIG table.
 */
public class SystemConfigManager {

	private static final SystemConfigManager INSTANCE = new SystemConfigManager();
	private static final Properties BOOTSTRAP = new Properties();

	static {
		try (InputStream in = SystemConfigManager.class.getClassLoader().getResourceAsStream("system.properties")) {
			if (in != null) {
				BOOTSTRAP.load(in);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read system.properties", e);
		}
	}

	public static SystemConfigManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the bootstrap setting: the system property, else the value in system.properties
	 */
	public static String getSystemProperty(String key) {
		return System.getProperty(key, BOOTSTRAP.getProperty(key));
	}

	/**
	 * @return the setting of the root domain, or null
	 */
	public String getConfigValue(String key) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	/**
	 * @return the setting of the domain, or null
	 */
	public String getConfigValue(String key, String domainId) {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}
