package com.core.cbx.data;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUp;

import java.util.ArrayList;
import java.util.List;

/**
 * Points the platform at an in-memory database and an embedded broker, starts it and logs in the
 * system user.
 */
public final class DbTestSupport {

	private DbTestSupport() {
	}

	public static void start() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. The escaped
		// semicolon keeps both RUNSCRIPT statements inside the one INIT setting instead of ending
		// it.
		System.setProperty("db.url", "jdbc:h2:mem:cbx;MODE=LEGACY;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'\\;"
				+ "RUNSCRIPT FROM 'classpath:data.sql'");
		// The embedded broker keeps no messages on disk, so each JVM starts with an empty queue.
		System.setProperty("jms.brokerUrl", "vm://cbx?broker.persistent=false");
		System.setProperty("com.atomikos.icatch.log_base_dir", "target/tmlog");
		System.setProperty("schedule.approveExternalAccessRequest.minutes", "0");
		// All properties above are set before the platform starts.
		BaseStartUp.run();
		AuthenticationUtil.systemTempLogin();
	}

	/**
	 * @return a new, unsaved Vpo with the text in custText1 and one item per item number
	 */
	public static DynamicEntity newVpo(String text, String... items) throws Exception {
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		vpo.put("custText1", text);
		List<DynamicEntity> children = new ArrayList<DynamicEntity>();
		for (String item : items) {
			DynamicEntity child = DynamicEntityModel.createDynamicEntity("VpoItem");
			child.put("itemNo", item);
			children.add(child);
		}
		vpo.put("items", children);
		return vpo;
	}
}
