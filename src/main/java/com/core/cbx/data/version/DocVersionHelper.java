package com.core.cbx.data.version;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.data.exception.DataException;

/**
 * Document versions: archiving and version history run as VersionAndHistory commands.
 */
public class DocVersionHelper {

	/**
	 * Only hands the command to CommandProducer, with no change to it.
	 */
	public static void sendVersionHistoryCommand(Command command) throws DataException {
		CommandProducer.getInstance().send(command);
	}
}
