package com.core.cbx.command.listener;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.jms.JMSUtility;
import com.core.cbx.jms.JmsModel;
import com.core.cbx.security.AuthenticationUtil;

import java.util.Arrays;
import java.util.HashMap;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Consumes the command queue and runs each command on its own daemon AsyncCommandMessageProcesser,
 * logged in as the system user.
 */
public class CommandMessageListener implements MessageListener {
	private static final CNTLogger LOGGER = LogFactory.getLogger(CommandMessageListener.class);
	private static Connection connection;

	/**
	 * Starts consuming, once; a broker that cannot be reached is logged.
	 */
	public static synchronized void start() {
		// A running connection is kept; a failed start leaves it null, so start() may be called
		// again.
		if (connection != null) {
			return;
		}
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(JmsModel.getBrokerUrl());
		// One session, so messages are dispatched on the (daemon) transport thread.
		factory.setAlwaysSessionAsync(false);
		// ActiveMQ deserializes ObjectMessage content only from these packages; Command and its
		// ArrayList and Properties fields need both.
		factory.setTrustedPackages(Arrays.asList(Command.class.getPackage().getName(), "java.util"));
		try {
			connection = factory.createConnection();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createConsumer(session.createQueue(CommandProducer.QUEUE_NAME)).setMessageListener(new CommandMessageListener());
			connection.start();
		} catch (Exception e) {
			LOGGER.error("100006", "Failed to start the command listener", e);
			JMSUtility.close(connection, null, null);
			connection = null;
		}
	}

	public void onMessage(Message message) {
		try {
			Command command = (Command) ((ObjectMessage) message).getObject();
			// Commands run as the system user, on the processer's own thread.
			AsyncCommandMessageProcesser processer = new AsyncCommandMessageProcesser(command, new HashMap<String, Object>()) {
				@Override
				public void run() {
					// The login is made on the new thread, before the command runs there.
					AuthenticationUtil.systemTempLogin();
					super.run();
				}
			};
			// Daemon threads do not keep the JVM alive for commands still running.
			processer.setDaemon(true);
			// The message is acknowledged when onMessage returns, before the command finishes, so
			// a failing command is not redelivered.
			processer.start();
		} catch (Exception e) {
			// A message that is not a Command is logged and, being caught, still acknowledged.
			LOGGER.error("100007", "Failed to read command message", e);
		}
	}
}
