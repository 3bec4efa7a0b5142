/*
 * Checks that a message queued with asyncSendJmsMessage reaches the test broker's AsyncOut queue,
 * carrying its text and its params as string properties.
 */
package com.core.cbx.action.workerAction;

import static org.junit.Assert.assertEquals;

import com.core.cbx.jms.TestBroker;

import java.util.Collections;
import java.util.Map;

import javax.jms.TextMessage;

import org.junit.Test;

public class SingleThreadSendJMSModelTest {

	@Test
	public void backgroundThreadSendsQueuedMessage() throws Exception {
		TestBroker.start();
		Map<String, Object> params = Collections.<String, Object>singletonMap("entityName", "Vpo");
		SingleThreadSendJMSModel.asyncSendJmsMessage("AsyncOut", "<vpo/>", params);
		// the thread flushes at start and then every 30 seconds
		TextMessage msg = (TextMessage) TestBroker.receive("AsyncOut", 40000);
		assertEquals("<vpo/>", msg.getText());
		assertEquals("Vpo", msg.getStringProperty("entityName"));
	}
}
