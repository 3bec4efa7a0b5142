package com.core.cbx.command.producer;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;

public class CommandProducer {

	public static CommandProducer getInstance() throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public void send(Command arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}
}
