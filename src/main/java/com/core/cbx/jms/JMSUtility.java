package com.core.cbx.jms;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * JMS helpers.
 */
public class JMSUtility {
	private static final CNTLogger LOGGER = LogFactory.getLogger(JMSUtility.class);

	/**
	 * Closes the producer, the session and the connection, each if not null; failures are logged.
	 */
	public static void close(Connection connection, Session session, MessageProducer producer) {
		// The producer is closed before its session. If closing fails, the session may stay open,
		// but the connection is still closed in its own try.
		try {
			if (producer != null) {
				producer.close();
			}
			if (session != null) {
				session.close();
			}
		} catch (Exception e) {
			LOGGER.warn("100002", "Failed to close JMS session", e);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			LOGGER.warn("100003", "Failed to close JMS connection", e);
		}
	}
}
