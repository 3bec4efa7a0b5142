package com.core.cbx.jms;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class JMSUtility {

	public static void close(Connection arg0, Session arg1, MessageProducer arg2) {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}
}
