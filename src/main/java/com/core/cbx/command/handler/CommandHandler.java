package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

/**
 * Handles one type of command; implementations are registered in the CommandHandler entities and
 * have a public no-argument constructor.
 */
public interface CommandHandler {

	/**
	 * Takes no command; CommandHandlerImp leaves it empty.
	 */
	void start();

	void process(Command command, Map<String, Object> context) throws DataException;
}
