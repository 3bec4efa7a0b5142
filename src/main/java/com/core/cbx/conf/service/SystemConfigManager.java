package com.core.cbx.conf.service;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Settings: the bootstrap settings of system.properties (a system property of the same key wins)
 * and the domain settings of the SYSTEM_CONFIG table.
 */
public class SystemConfigManager {

	private static final CNTLogger LOGGER = LogFactory.getLogger(SystemConfigManager.class);
	private static final SystemConfigManager INSTANCE = new SystemConfigManager();
	private static final Properties BOOTSTRAP = new Properties();

	static {
		// A missing system.properties leaves BOOTSTRAP empty; only a read error stops the class
		// from loading.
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
		// Example: -Dkey=a with key=b in the file gives a; with neither the result is null.
		return System.getProperty(key, BOOTSTRAP.getProperty(key));
	}

	/**
	 * @return the setting of the root domain, or null
	 * @throws DataException when the table cannot be read
	 */
	public String getConfigValue(String key) throws DataException {
		// The root domain is stored with DOMAIN_ID "/".
		return read(key, "/");
	}

	/**
	 * @return the setting of the domain, or null; null too, logged, when the table cannot be read
	 */
	public String getConfigValue(String key, String domainId) {
		try {
			return read(key, domainId);
		} catch (DataException e) {
			LOGGER.warn(e.getId(), e.getMessage(), e);
			return null;
		}
	}

	private static String read(String key, String domainId) throws DataException {
		Connection conn = DaoFactory.getInstance().getConnection();
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT CONFIG_VALUE FROM SYSTEM_CONFIG WHERE CONFIG_KEY = ? AND DOMAIN_ID = ?")) {
			ps.setString(1, key);
			ps.setString(2, domainId);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first matching row is read; no row gives null, the same as a null
				// value.
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			throw new DataException("080003", "Failed to read setting " + key, e);
		} finally {
			// Runs after try-with-resources has closed the statement and result set, on success
			// and failure alike.
			DBUtility.close(conn);
		}
	}
}
