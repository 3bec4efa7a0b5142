/*
 * Reads an XML file and sends it as a text message to the CBX_SGSIntegrationInbound queue on an
 * ActiveMQ broker. It talks to the broker directly, with no platform startup and no transaction.
 * The entity name, domain ids, reference number and id go on the message as properties. Any
 * exception is printed, the connection, session and producer are closed together in the finally
 * block, and "DONE" prints in every case.
 */
package a;

import com.core.cbx.jms.JMSUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.io.FileUtils;

public class Test33 {
	public static void main(String[] args){
		// These are declared outside the try so that the finally block can close whichever of them
		// got created.
		Connection conn = null;
        Session session = null;
        MessageProducer producer = null;
        try{
            String message = FileUtils.readFileToString(new File("c:/Users/sample.user/Downloads/cbx_vpo.xml"));
            conn = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
            conn.start();
            // The first argument false means non-transacted.
            session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage msg = session.createTextMessage();
            msg.setText(message);
            Map<String, Object> params = new HashMap<String, Object>();
    		params.put("entityName", "Vpo");
    		params.put("domainId", "SGS");
    		params.put("hubDomainId", "SGS");
    		params.put("refNo", "VPO000089");
    		params.put("id", "67ee8589db7244f495103b79542da510");
    		
            // Each map entry becomes a JMS object property on the message, so receivers can read
            // or select on these values without parsing the XML.
            if(params != null){
    			for(Map.Entry<String, Object> entry : params.entrySet()){
    				msg.setObjectProperty(entry.getKey(), entry.getValue());
    			}
    		}
            Destination destination = session.createQueue("CBX_SGSIntegrationInbound");
            producer = session.createProducer(destination);
            producer.send(msg);
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            JMSUtility.close(conn, session, producer);
        }
        System.out.println("DONE");    
	}
}
