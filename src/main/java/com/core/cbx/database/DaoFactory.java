package com.core.cbx.database;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

import com.atomikos.jdbc.AtomikosDataSourceBean;

/**
 * Hands out database connections from an Atomikos pool over H2's XA data source (so they join the
 * current transaction) and MyBatis sessions and mappers on them.
 */
public class DaoFactory {

	private static final CNTLogger LOGGER = LogFactory.getLogger(DaoFactory.class);
	private static DaoFactory instance;

	private final AtomikosDataSourceBean dataSource;

	private DaoFactory() {
		dataSource = new AtomikosDataSourceBean();
		dataSource.setUniqueResourceName("cbxDb" + System.identityHashCode(this));
		dataSource.setXaDataSourceClassName("org.h2.jdbcx.JdbcDataSource");
		Properties props = new Properties();
		props.setProperty("URL", SystemConfigManager.getSystemProperty("db.url"));
		props.setProperty("user", SystemConfigManager.getSystemProperty("db.user"));
		props.setProperty("password", SystemConfigManager.getSystemProperty("db.password"));
		dataSource.setXaProperties(props);
		dataSource.setMaxPoolSize(20);
	}

	public static synchronized DaoFactory getInstance() {
		if (instance == null) {
			instance = new DaoFactory();
		}
		return instance;
	}

	public Connection getConnection() throws DataException {
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new DataException("080001", "Failed to get a database connection", e);
		}
	}

	public static SqlSession getSession(Connection conn) {
		return SessionFactory.getInstance().getSqlSessionFactory().openSession(conn);
	}

	public static <T> T getMapper(Connection conn, Class<T> mapperClass) {
		return getSession(conn).getMapper(mapperClass);
	}

	/**
	 * @return the longest column name the database takes
	 */
	public int getMaxColumnNameLength() {
		return 128;
	}

	public void logConnInfo() {
		logConnInfo(null);
	}

	public void logConnInfo(String message) {
		LOGGER.debug("DB pool " + dataSource.getUniqueResourceName() + " available: " + dataSource.poolAvailableSize()
				+ (message == null ? "" : " " + message));
	}
}
