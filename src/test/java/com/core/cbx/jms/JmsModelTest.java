/*
 * Tests the JMS send path against an embedded broker that is started once for the class. A text
 * message sent inside a user transaction and then committed must arrive on its queue, with each
 * parameter as a string property. A rolled-back send must leave its queue empty, and a send with
 * no transaction open must throw DataException. The last test checks that JMSUtility.close accepts
 * nulls and closes a real connection, session and producer.
 */
package com.core.cbx.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.transaction.TransactionManager;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.IllegalStateException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.transaction.UserTransaction;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class JmsModelTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		// Sets jms.brokerUrl and opens a long-lived connection before any test runs, so every send
		// goes to the same broker that TestBroker.receive reads from.
		TestBroker.start();
	}

	@Test
	public void textSentInTransactionReachesQueueWithProperties() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contentType", "856");
		params.put("CBX_DOMAIN_ID", "SGS");
		UserTransaction utx = TransactionManager.getUserTransaction();
		TransactionManager.begin(utx);
		JmsModel.sendTextMessage("<asn>SAMPLETEST20130827020</asn>", "Router", params);
		// The message is expected only after commit, so receive runs after this line; if nothing
		// arrives within five seconds, receive returns null and the test fails.
		TransactionManager.commit(utx);
		TextMessage msg = (TextMessage) TestBroker.receive("Router", 5000);
		assertEquals("<asn>SAMPLETEST20130827020</asn>", msg.getText());
		assertEquals("856", msg.getStringProperty("contentType"));
		assertEquals("SGS", msg.getStringProperty("CBX_DOMAIN_ID"));
	}

	@Test
	public void rolledBackSendLeavesNoMessage() throws Exception {
		UserTransaction utx = TransactionManager.getUserTransaction();
		TransactionManager.begin(utx);
		JmsModel.sendTextMessage("gone", "RolledBack", null);
		TransactionManager.rollback(utx);
		// The short wait is enough because no message should ever appear here; any non-null result
		// means the rollback did not undo the send.
		assertNull(TestBroker.receive("RolledBack", 500));
	}

	@Test(expected = DataException.class)
	public void sendOutsideTransactionFails() throws Exception {
		// No begin comes before this call, so the test passes only if sendTextMessage itself
		// throws DataException.
		JmsModel.sendTextMessage("no transaction", "NoTx", null);
	}

	@Test
	public void closeTakesNullsAndClosesTheRest() throws Exception {
		JMSUtility.close(null, null, null);
		Connection connection = new ActiveMQConnectionFactory(TestBroker.URL).createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		JMSUtility.close(connection, session, session.createProducer(session.createQueue("Closed")));
		// A closed session must reject new messages with javax.jms.IllegalStateException; reaching
		// fail means close left the session open.
		try {
			session.createTextMessage();
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
