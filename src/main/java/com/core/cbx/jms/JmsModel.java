package com.core.cbx.jms;

import com.atomikos.jms.AtomikosConnectionFactoryBean;
import com.atomikos.jms.extra.ConcurrentJmsSenderTemplate;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * Sends JMS messages to the broker of jms.brokerUrl; the sends join the current JTA transaction,
 * which must be active.
 */
public class JmsModel {

	/**
	 * There is one factory per broker URL, shared by every sender. Access is guarded by the lock
	 * of getConnectionFactory.
	 */
	private static final Map<String, AtomikosConnectionFactoryBean> FACTORIES = new HashMap<String, AtomikosConnectionFactoryBean>();

	@SuppressWarnings("unchecked")
	public static void sendTextMessage(String text, String queueName, Map<String, ? extends Object> params) throws DataException {
		ConcurrentJmsSenderTemplate sender = getSenderTemplate(queueName);
		try {
			// Messages are persistent, with default priority and no expiry.
			sender.executeCallback(new SendTextMessageCallback(text, sender.getDestination(), null,
					DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE,
					(Map<String, Object>) params));
		} catch (Exception e) {
			// Any send failure, including a missing transaction, surfaces as DataException 100001.
			throw new DataException("100001", "Failed to send message to queue " + queueName, e);
		}
	}

	/**
	 * @return a sender to the queue over the XA connection factory of the broker URL
	 */
	public static ConcurrentJmsSenderTemplate getSenderTemplate(String queueName) {
		// A new template is made on every call; only the connection factory is reused.
		ConcurrentJmsSenderTemplate sender = new ConcurrentJmsSenderTemplate();
		sender.setAtomikosConnectionFactoryBean(getConnectionFactory());
		sender.setDestination(new ActiveMQQueue(queueName));
		return sender;
	}

	/**
	 * @return jms.brokerUrl; TCP transports get daemon threads, so a program ends when its main ends
	 */
	public static String getBrokerUrl() {
		String url = SystemConfigManager.getSystemProperty("jms.brokerUrl");
		return url.startsWith("tcp:") ? url + (url.contains("?") ? "&" : "?") + "daemon=true" : url;
	}

	private static synchronized AtomikosConnectionFactoryBean getConnectionFactory() {
		String url = getBrokerUrl();
		AtomikosConnectionFactoryBean factory = FACTORIES.get(url);
		if (factory == null) {
			factory = new AtomikosConnectionFactoryBean();
			// Atomikos needs a distinct resource name for each factory. Entries are never removed,
			// so the size gives jms0, jms1 and so on, without repeats.
			factory.setUniqueResourceName("jms" + FACTORIES.size());
			factory.setXaConnectionFactory(new ActiveMQXAConnectionFactory(url));
			FACTORIES.put(url, factory);
		}
		return factory;
	}
}
