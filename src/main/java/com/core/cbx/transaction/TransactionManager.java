/*
 * Wraps the Atomikos JTA UserTransaction so that each failure becomes a DataException with its own
 * code: begin 090001, commit 090002, rollback 090003. Callers get a transaction from
 * getUserTransaction, pass it to begin, then pass it to commit or rollback.
 */
package com.core.cbx.transaction;

import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import javax.transaction.UserTransaction;

import com.atomikos.icatch.jta.UserTransactionImp;

/**
 * The JTA transactions of the platform, served by Atomikos; database connections and JMS sessions
 * join the current transaction.
 */
public class TransactionManager {

	static {
		String logDir = SystemConfigManager.getSystemProperty("com.atomikos.icatch.log_base_dir");
		// A log directory already given as a JVM system property wins. The platform setting is
		// copied only when no such property exists and the setting is present, and this happens
		// once, when the class loads.
		if (System.getProperty("com.atomikos.icatch.log_base_dir") == null && logDir != null) {
			System.setProperty("com.atomikos.icatch.log_base_dir", logDir);
		}
	}

	public static UserTransaction getUserTransaction() {
		return new UserTransactionImp();
	}

	public static void begin(UserTransaction utx) throws DataException {
		try {
			utx.begin();
		} catch (Exception e) {
			throw new DataException("090001", "Failed to begin transaction", e);
		}
	}

	public static void commit(UserTransaction utx) throws DataException {
		try {
			utx.commit();
		} catch (Exception e) {
			throw new DataException("090002", "Failed to commit transaction", e);
		}
	}

	public static void rollback(UserTransaction utx) throws DataException {
		try {
			utx.rollback();
		} catch (Exception e) {
			throw new DataException("090003", "Failed to roll back transaction", e);
		}
	}
}
