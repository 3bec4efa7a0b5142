/*
 * A single shared instance sends Command objects to the CBX_Command queue that
 * CommandMessageListener consumes. send uses a transaction that is already active as it is, and
 * begins, commits or rolls back a transaction of its own only when none is active.
 */
package com.core.cbx.command.producer;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;
import com.core.cbx.transaction.TransactionManager;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Puts commands on the command queue, inside the current JTA transaction when there is one,
 * otherwise in a transaction of its own.
 */
public class CommandProducer {

	public static final String QUEUE_NAME = "CBX_Command";
	private static final CommandProducer INSTANCE = new CommandProducer();

	public static CommandProducer getInstance() {
		return INSTANCE;
	}

	public void send(Command command) throws DataException {
		UserTransaction utx = TransactionManager.getUserTransaction();
		boolean newTx;
		try {
			// Any status other than STATUS_ACTIVE counts as no transaction, so this call begins
			// and ends its own.
			newTx = utx.getStatus() != Status.STATUS_ACTIVE;
		} catch (Exception e) {
			throw new DataException("100004", "Failed to read transaction status", e);
		}
		if (newTx) {
			TransactionManager.begin(utx);
		}
		try {
			JmsModel.getSenderTemplate(QUEUE_NAME).sendObjectMessage(command);
		} catch (Exception e) {
			// A caller's transaction is left for the caller to end; only a transaction begun here
			// is rolled back.
			if (newTx) {
				TransactionManager.rollback(utx);
			}
			throw new DataException("100005", "Failed to send command " + command.getCommandType(), e);
		}
		if (newTx) {
			TransactionManager.commit(utx);
		}
	}
}
