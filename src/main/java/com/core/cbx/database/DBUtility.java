package com.core.cbx.database;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import java.sql.Connection;

import org.apache.ibatis.session.SqlSession;

/**
 * Closes sessions and connections, logging instead of throwing.
 */
public class DBUtility {

	private static final CNTLogger LOGGER = LogFactory.getLogger(DBUtility.class);

	/**
	 * A null connection is ignored. A failure to close is logged as 080002 and swallowed, so a
	 * finally block calling this never replaces an earlier exception.
	 */
	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				LOGGER.warn("080002", "Failed to close connection", e);
			}
		}
	}

	public static void close(SqlSession session, Connection conn) {
		if (session != null) {
			// the session closes the connection it was opened on
			session.close();
		} else {
			// Without a session the connection is closed directly.
			close(conn);
		}
	}
}
