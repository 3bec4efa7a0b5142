package com.core.cbx.data.version;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;

public class DocVersionHelper {

	public static void sendVersionHistoryCommand(Command arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}
}
