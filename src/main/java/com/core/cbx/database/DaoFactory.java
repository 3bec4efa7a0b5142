/*
 * Lazily builds one process-wide factory over a pooled XA data source configured from system
 * properties. Outside an active JTA transaction, each call gets a new pooled connection. Inside
 * one, every call gets the same proxy, whose close() is ignored, and the real connection is closed
 * by a synchronization when the transaction completes. MyBatis sessions and mappers are opened on
 * whatever connection the caller passes.
 */
package com.core.cbx.database;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import org.apache.ibatis.session.SqlSession;

import com.atomikos.icatch.jta.TransactionManagerImp;
import com.atomikos.jdbc.AtomikosDataSourceBean;

/**
 * Hands out database connections from an Atomikos pool over H2's XA data source (so they join the
 * current transaction) and MyBatis sessions and mappers on them.
 */
public class DaoFactory {

	private static final CNTLogger LOGGER = LogFactory.getLogger(DaoFactory.class);
	/**
	 * Set once under the class lock in getInstance(); it is not final because the pool is built on
	 * first use.
	 */
	private static DaoFactory instance;

	/**
	 * Holds one shared proxy per active transaction; afterCompletion removes the entry whatever
	 * the outcome status.
	 */
	private static final Map<Transaction, Connection> TX_CONNECTIONS = new ConcurrentHashMap<Transaction, Connection>();

	private final AtomikosDataSourceBean dataSource;

	private DaoFactory() {
		dataSource = new AtomikosDataSourceBean();
		// The identity hash makes the resource name differ for each factory instance, since
		// Atomikos needs each resource name to be unique.
		dataSource.setUniqueResourceName("cbxDb" + System.identityHashCode(this));
		dataSource.setXaDataSourceClassName("org.h2.jdbcx.JdbcDataSource");
		Properties props = new Properties();
		props.setProperty("URL", SystemConfigManager.getSystemProperty("db.url"));
		props.setProperty("user", SystemConfigManager.getSystemProperty("db.user"));
		props.setProperty("password", SystemConfigManager.getSystemProperty("db.password"));
		dataSource.setXaProperties(props);
		// At most 20 pooled connections; a connection shared by a transaction counts against this
		// until that transaction ends.
		dataSource.setMaxPoolSize(20);
	}

	public static synchronized DaoFactory getInstance() {
		if (instance == null) {
			instance = new DaoFactory();
		}
		return instance;
	}

	/**
	 * Inside a transaction every call gets the same connection, whose close() waits for the end of
	 * the transaction: H2 keeps each XA branch apart, so one transaction must use one connection.
	 */
	public Connection getConnection() throws DataException {
		try {
			Transaction tx = TransactionManagerImp.getTransactionManager() == null ? null
					: TransactionManagerImp.getTransactionManager().getTransaction();
			// A transaction that is marked for rollback, finishing or in any other status than
			// active gets a plain pooled connection, not the shared one.
			if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE) {
				return dataSource.getConnection();
			}
			Connection shared = TX_CONNECTIONS.get(tx);
			if (shared == null) {
				Connection real = dataSource.getConnection();
				// Every method except close is forwarded to the real connection. close returns
				// null, so a caller's DBUtility.close in a finally block leaves the connection
				// open for later calls in the same transaction.
				shared = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
						new Class<?>[] {Connection.class}, (proxy, method, args) -> "close".equals(method.getName())
								? null : invoke(real, method, args));
				TX_CONNECTIONS.put(tx, shared);
				// Registered only when the proxy is first made, so each transaction closes its
				// real connection once.
				tx.registerSynchronization(new Synchronization() {
					public void beforeCompletion() {
					}

					public void afterCompletion(int status) {
						TX_CONNECTIONS.remove(tx);
						DBUtility.close(real);
					}
				});
			}
			return shared;
		} catch (Exception e) {
			// Any failure, from the transaction manager or from the pool, becomes a DataException
			// with id 080001.
			throw new DataException("080001", "Failed to get a database connection", e);
		}
	}

	private static Object invoke(Connection real, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(real, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the connection's own exception, such
			// as an SQLException.
			throw e.getCause();
		}
	}

	public static SqlSession getSession(Connection conn) {
		return SessionFactory.getInstance().getSqlSessionFactory().openSession(conn);
	}

	/**
	 * Opens a new session on the connection each time; the session is neither kept nor closed
	 * here.
	 */
	public static <T> T getMapper(Connection conn, Class<T> mapperClass) {
		return getSession(conn).getMapper(mapperClass);
	}

	/**
	 * @return the longest column name the database takes
	 */
	public int getMaxColumnNameLength() {
		// A fixed value, not read from the database.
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
