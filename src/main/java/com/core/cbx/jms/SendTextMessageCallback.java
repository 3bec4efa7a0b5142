/*
 * A JMS session callback that builds a text message from a stored body and optional properties,
 * then sends it to a fixed destination. It uses the delivery mode, priority and time to live given
 * at construction, setting a reply-to destination only when one is provided.
 */
package com.core.cbx.jms;

import com.atomikos.jms.extra.JmsSenderTemplateCallback;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class SendTextMessageCallback implements JmsSenderTemplateCallback
{
    private final Destination replyToDestination;
    private final Destination destination;
    private final int priority;
    private final long ttl;
    private final int deliveryMode;
    private final String text;
    private final Map<String, Object> params;
    
	public SendTextMessageCallback(
			String text, Destination destination, 
			Destination replyToDestination, int deliveryMode, int priority,  long ttl,
			Map<String, Object> params) {

		this.destination = destination;
		this.replyToDestination = replyToDestination;

		this.priority = priority;
		this.ttl = ttl;
		this.deliveryMode = deliveryMode;
		this.text = text;
		this.params = params;
	}		
    protected void sendMessage(Message m, Session s) throws JMSException
    {
		if (replyToDestination != null)
			m.setJMSReplyTo(replyToDestination);
		// A new producer is created for each send and closed once the send returns.
		MessageProducer mp = s.createProducer(destination);
		mp.send(m, deliveryMode, priority, ttl);
		mp.close();
    }
    
    
	// Builds a text message with the given properties and sends it
	public void doInJmsSession(Session session)
		    throws JMSException
    {
		TextMessage msg = session.createTextMessage();
		msg.setText(text);
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Each entry becomes a message property; JMS setObjectProperty accepts only String
				// and primitive wrapper values.
				msg.setObjectProperty(entry.getKey(), entry.getValue());
			}
		}
		sendMessage(msg, session);
    }  
}
