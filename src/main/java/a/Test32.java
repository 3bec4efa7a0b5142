/*
 * Starts the platform and, inside one user transaction, loads a Vpo entity, sets custText1 and
 * saves it, tries a raw insert, sets custText2 and saves again, then commits. Three cache and
 * backend system properties are forced to "true" before startup, but only where they are empty, so
 * values given on the command line win.
 */
package a;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUp;
import com.core.cbx.transaction.TransactionManager;

import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Test32 {
	public static void main(String[] args) throws Exception{
		try{
			new FileSystemXmlApplicationContext("classpath:spring/security-context.xml");
		} catch(Exception e){
			e.printStackTrace();
			System.exit(-1);
		}
		// These properties must be set before BaseStartUp.run so that startup sees them.
		String isDisableDistributedCache = System.getProperty("system.disableDistributedCache");
		if(StringUtils.isEmpty(isDisableDistributedCache)) System.setProperty("system.disableDistributedCache", String.valueOf(true));
		
		String isDisableEntityCache = System.getProperty("system.disableEntityCache");
		if(StringUtils.isEmpty(isDisableEntityCache)) System.setProperty("system.disableEntityCache", String.valueOf(true));
		
		String isBackendProcess = System.getProperty("cbx.backendProcess");
		if(StringUtils.isEmpty(isBackendProcess)) System.setProperty("cbx.backendProcess", String.valueOf(true));
		
		
		BaseStartUp.run();
		AuthenticationUtil.systemTempLogin();
		UserTransaction utx = TransactionManager.getUserTransaction();
		TransactionManager.begin(utx);
		
		
		DynamicEntity vpo = DynamicEntityModel.getFullEntity("Vpo", "881ab9f4e7364dab960d526da60bd73e");
		System.out.println("vpo: " + vpo);
		vpo.putValue("custText1", "test");
		DynamicEntityModel.saveEntity(vpo);
		
		// The insert's exception is printed and swallowed, so the second save and the commit still
		// run in the same transaction.
		try{
			DynamicEntityModel.execInsert("INSERT ABC VALUES(1,1)");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		vpo.putValue("custText2", "test2");
		DynamicEntityModel.saveEntity(vpo);
		
		TransactionManager.commit(utx);
		System.out.println("DONE: ");

	}
}
