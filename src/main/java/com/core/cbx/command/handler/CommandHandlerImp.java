/*
 * Gives handlers a start() that does nothing and routes process() straight to the subclass's
 * processMessage, passing the command and context unchanged.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

/**
 * Base of the command handlers: process() runs processMessage().
 */
public abstract class CommandHandlerImp implements CommandHandler {

	public void start() {
	}

	public void process(Command command, Map<String, Object> context) throws DataException {
		processMessage(command, context);
	}

	protected abstract void processMessage(Command command, Map<String, Object> context) throws DataException;
}
