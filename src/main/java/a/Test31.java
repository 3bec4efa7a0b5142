/*
 * Starts the platform and posts one XML document to the "Router" JMS destination. First it loads
 * the Spring security context, runs platform startup and logs in as a temporary system user; that
 * order has to hold before anything is sent. It then reads the XML from disk, replaces a fixed
 * marker in it with a numbered reference, and sends it with content-type and domain properties.
 * Each send runs in its own user transaction inside sendTextMessage.
 */
package a;

import com.core.cbx.jms.JmsModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUp;
import com.core.cbx.transaction.TransactionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.UserTransaction;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Test31 {
	public static void main(String[] args) throws Exception{
		try{
			// The context object is not kept; building it loads the security setup, and any
			// failure ends the process before startup runs.
			new FileSystemXmlApplicationContext("classpath:spring/security-context.xml");
		} catch(Exception e){
			e.printStackTrace();
			System.exit(-1);
		}

		BaseStartUp.run();
		AuthenticationUtil.systemTempLogin();
		
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contentType", "856");
		params.put("CBX_DOMAIN_ID", "SGS");
		String text = FileUtils.readFileToString(new File("D:/856-sucess.xml"));
		// The loop runs once (i = 0), so the marker becomes the reference with "0" appended.
		for(int i=0; i<1; i++){
			sendTextMessage(StringUtils.replace(text, "HJSCSHCVR5181526", "SAMPLETEST2013082702" + i), params);
			Thread.sleep(50);
			System.out.println("Sent " + i);
		}
		System.out.println("DONE");
		System.exit(-1);
	}
	
	/**
	 * A failure in begin, send or commit is rolled back and printed, not rethrown, so main carries
	 * on to its next iteration.
	 */
	private static void sendTextMessage(String text, Map params)throws Exception {
		UserTransaction utx = null;
		try {
			utx = TransactionManager.getUserTransaction();
			TransactionManager.begin(utx);
			JmsModel.sendTextMessage(text, "Router", params);
			TransactionManager.commit(utx);
		} catch (Exception e) {
			TransactionManager.rollback(utx);
			e.printStackTrace();
		} 
	}
	
}
