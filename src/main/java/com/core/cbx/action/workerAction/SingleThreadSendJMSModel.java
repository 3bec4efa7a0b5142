/*
 * Queues JMS text messages in memory and sends them later from one background daemon thread.
 * Callers append a queue name, message body and parameter map to a shared synchronized list. Every
 * 30 seconds the thread, started when the class is first initialized, takes a snapshot of that
 * list and sends each entry. Each send opens its own transaction when none is active. A failed
 * send is logged and its own transaction rolled back, and the message is not requeued.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;
import com.core.cbx.logging.AuditModel;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;

public final class SingleThreadSendJMSModel {
	private static final CNTLogger LOGGER = LogFactory.getLogger(AuditModel.class);
	/**
	 * Each entry is an array of queue name, message and parameter map, in that order;
	 * saveJmsMessages passes index 1 first, then index 0, then the map.
	 */
	private static final List<Object[]> pendingJmsMessages = Collections.synchronizedList(new ArrayList<Object[]>());

	static {
		// Runs once, when the class is first initialized, so the sender thread exists before any
		// message can be queued.
		startRunThreadToSendJmsMessages();
	}

	public static void asyncSendJmsMessage(String queueName, String message, Map<String, Object> params) {
		pendingJmsMessages.add(new Object[] { queueName, message, params });
	}


	public static void saveJmsMessages() {
		LOGGER.info("Asyn send JMS messages " + pendingJmsMessages.size());
		if (CollectionUtils.isNotEmpty(pendingJmsMessages)) {
			List<Object[]> jmsMsgs = new ArrayList<Object[]>();
			// Copying and clearing under the list's own lock means a message added by another
			// thread lands either in this snapshot or in the next one, never lost in between.
			synchronized (pendingJmsMessages) {
				jmsMsgs.addAll(pendingJmsMessages);
				pendingJmsMessages.clear();
			}
			UserTransaction utx = null;
			try {
				for (Object[] jmsMsg : jmsMsgs) {
					boolean newTx = false;
					try {
						utx = TransactionManager.getUserTransaction();
						// A transaction that the caller already has active is reused; only when
						// none is active does this loop begin, and later commit or roll back, its
						// own.
						newTx = utx.getStatus() != Status.STATUS_ACTIVE;
						if (newTx) {
							TransactionManager.begin(utx);
						}
						JmsModel.sendTextMessage((String) jmsMsg[1], (String) jmsMsg[0], (Map<String, ? extends Object>) jmsMsg[2]);

					if (newTx) {
						TransactionManager.commit(utx);
					}
					} catch (Exception e) {
						LOGGER.warn("WARN", "Failed to send integration XML", e);
						if (newTx) {
							TransactionManager.rollback(utx);
						}
					}

				}
			} catch (DataException de) {
				LOGGER.error(de.getId(), de.getMessage(), de);
			}
			
		}
	}

	private static void startRunThreadToSendJmsMessages() {
		Thread thread = new Thread() {
			// Flushes the pending messages every 30 seconds.
			public void run() {
				while (true) {
					try {
						saveJmsMessages();
						sleep(30000);
					} catch (Exception e) {
						LOGGER.warn("WARN", "There is an Exception occured when processing save audit messages", e);
					}
				}
			};
		};
		thread.setDaemon(true);
		thread.start();
	}
}
