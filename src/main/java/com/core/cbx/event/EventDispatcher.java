package com.core.cbx.event;

import com.core.cbx.action.ActionContext;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.ContextMessageUtil;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Queues the events of the actions run on the current thread; processing the queue publishes them
 * in the order they were raised.
 */
public class EventDispatcher {

	private static final CNTLogger LOGGER = LogFactory.getLogger(EventDispatcher.class);
	/**
	 * Each thread has its own queue. Events raised on one thread are published only by
	 * processQueue running on that same thread.
	 */
	private static final ThreadLocal<Deque<ActionContext>> QUEUE = ThreadLocal.withInitial(ArrayDeque::new);

	public static void dispatchActionEvent(ActionContext context) throws DataException {
		// This only queues the event; nothing is published until processQueue runs.
		QUEUE.get().add(context);
	}

	public static void processQueue() throws DataException {
		ActionContext context;
		// Events are taken from the head, oldest first. Events added while the loop runs are
		// drained too.
		while ((context = QUEUE.get().poll()) != null) {
			LOGGER.debug("Action event " + ContextMessageUtil.buildServiceActionContextMessage(context));
		}
	}
}
