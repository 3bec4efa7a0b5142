package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;
import java.util.Map;

public class DocVersionAndHistoryHandler extends CommandHandlerImp {

	public DocVersionAndHistoryHandler() {
	}

	public void processMessage(Command arg0, Map<String,Object> arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}
}
