package com.core.cbx.jms;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Points jms.brokerUrl at the tests' embedded broker (the one DbTestSupport names) and keeps a
 * connection to it open, so the broker lives as long as the test JVM.
 */
public class TestBroker {
	public static final String URL = "vm://cbx?broker.persistent=false";
	private static Connection connection;

	public static synchronized void start() throws Exception {
		System.setProperty("jms.brokerUrl", URL);
		// Atomikos writes its transaction logs under the build folder.
		System.setProperty("com.atomikos.icatch.log_base_dir", "target/tmlog");
		// Several test classes call start; only the first opens the connection, and later calls
		// only reset the properties.
		if (connection == null) {
			connection = new ActiveMQConnectionFactory(URL).createConnection();
			connection.start();
		}
	}

	public static Message receive(String queue, long timeout) throws Exception {
		// The session is not transacted and auto-acknowledges, so a received message is consumed;
		// closing the session also closes its consumer.
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			return session.createConsumer(session.createQueue(queue)).receive(timeout);
		} finally {
			session.close();
		}
	}
}
