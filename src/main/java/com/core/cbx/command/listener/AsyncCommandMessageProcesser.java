/*
 * Runs one command on its own thread. It finds the CommandHandler entity whose commandType matches
 * the command and instantiates the class named in its implementation field by reflection. It then
 * calls start and then process on that handler. Every failure, including a missing handler record,
 * is caught as Throwable and logged, so nothing escapes the thread.
 */
package com.core.cbx.command.listener;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.CommandHandler;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class AsyncCommandMessageProcesser extends Thread {
	private static final CNTLogger LOGGER = LogFactory.getLogger(AsyncCommandMessageProcesser.class);
	
	/**
	 * Package-private fields set by the constructor and read by run.
	 */
	Command command;
	Map<String, Object> context;

	public AsyncCommandMessageProcesser(Command command, Map<String, Object> context) {
		super();
		this.command = command;
		this.context = context;
	}

	@Override
	public void run() {
		// A null command ends the thread at once, without logging.
		if (command == null) {
			return;
		}
		DynamicEntity commandLog = null;
		try {
			String commandType = command.getCommandType();
			DynamicEntity commandHandlerEntity = DynamicEntityModel.findUniqueEntityBy("CommandHandler", "commandType", commandType, false);
			if (commandHandlerEntity == null) {
				throw new IllegalArgumentException("Can not find the habdler.");
			}
			String implementation = ObjectUtils.toString(commandHandlerEntity.get("implementation"));
			CommandHandler commandHandler;
			try {
				// The class needs an accessible no-argument constructor; an empty or unknown name
				// lands in the ClassNotFoundException branch. Each reflection failure is logged
				// with its code, wrapped in a DataException and logged again by the outer catch.
				commandHandler = (CommandHandler) Class.forName(implementation).newInstance();
				
			} catch (InstantiationException e) {
				LOGGER.error("01070032", "InstantiationException.", e);
				throw new DataException("01070032", "InstantiationException.", e);
			} catch (IllegalAccessException e) {
				LOGGER.error("01070033", "IllegalAccessException.", e);
				throw new DataException("01070033", "IllegalAccessException.", e);
			} catch (ClassNotFoundException e) {
				LOGGER.error("01070034", "ClassNotFoundException.", e);
				throw new DataException("01070034", "ClassNotFoundException.", e);
			}
			commandHandler.start();
			commandHandler.process(command, context);
		} catch (Throwable e) {
			LOGGER.error("run", "error in AsyncCommandMessageProcesser", e);
		}
	}

}
