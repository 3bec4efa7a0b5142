package com.core.cbx.jms;

import com.core.cbx.data.exception.DataException;
import java.util.Map;

public class JmsModel {

	public static void sendTextMessage(String arg0, String arg1, Map<String,? extends Object> arg2) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}
}
