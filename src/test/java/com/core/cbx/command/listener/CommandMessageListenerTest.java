package com.core.cbx.command.listener;

import static org.junit.Assert.assertEquals;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.CommandHandlerImp;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.jms.TestBroker;
import com.core.cbx.transaction.TransactionManager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandMessageListenerTest {

	private static final BlockingQueue<Command> HANDLED = new LinkedBlockingQueue<Command>();

	/**
	 * The handler registered for command type "Recorded".
	 */
	public static class RecordingHandler extends CommandHandlerImp {
		@Override
		protected void processMessage(Command command, Map<String, Object> context) {
			HANDLED.add(command);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestBroker.start();
		DbTestSupport.start();
		DynamicEntity handler = DynamicEntityModel.createDynamicEntity("CommandHandler");
		handler.put("commandType", "Recorded");
		handler.put("implementation", RecordingHandler.class.getName());
		DynamicEntityModel.saveEntity(handler);
		CommandMessageListener.start();
	}

	@Test
	public void sentCommandReachesItsHandler() throws Exception {
		CommandProducer.getInstance().send(command("first"));
		assertEquals("first", HANDLED.poll(10, TimeUnit.SECONDS).getReference());
	}

	@Test
	public void commandOfRolledBackTransactionIsNotHandled() throws Exception {
		UserTransaction utx = TransactionManager.getUserTransaction();
		TransactionManager.begin(utx);
		CommandProducer.getInstance().send(command("rolledBack"));
		TransactionManager.rollback(utx);
		CommandProducer.getInstance().send(command("committed"));
		assertEquals("committed", HANDLED.poll(10, TimeUnit.SECONDS).getReference());
	}

	private static Command command(String reference) {
		Command command = new Command();
		command.setCommandType("Recorded");
		command.setReference(reference);
		return command;
	}
}
