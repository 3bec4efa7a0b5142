/*
 * Checks that a version-history command sent inside a transaction that is rolled back never
 * produces a DocUnit, while one sent outside any transaction does once the listener handles it.
 */
package com.core.cbx.command.listener;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.jms.TestBroker;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.util.DocHistoryHelper;

import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandMessageListenerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestBroker.start();
		DbTestSupport.start();
	}

	@Test
	public void commandOfRolledBackTransactionIsNotSent() throws Exception {
		DynamicEntity rolledBack = vpo("c2");
		UserTransaction utx = TransactionManager.getUserTransaction();
		TransactionManager.begin(utx);
		DocHistoryHelper.saveVersionHistory(rolledBack, true);
		TransactionManager.rollback(utx);
		DynamicEntity committed = vpo("c3");
		// The DocUnit of this later document is awaited first, which gives the listener time to
		// handle anything sent earlier before the rolled-back document is checked.
		DocHistoryHelper.saveVersionHistory(committed, true);
		assertNotNull(awaitDocUnit(committed));
		assertNull(DocHistoryHelper.findDocUnit(rolledBack));
	}

	private static DynamicEntity awaitDocUnit(DynamicEntity vpo) throws Exception {
		DynamicEntity docUnit = null;
		// Polls up to 100 times, 100 ms apart, so for about 10 seconds, and returns null if no
		// DocUnit appears.
		for (int i = 0; i < 100 && docUnit == null; i++) {
			Thread.sleep(100);
			docUnit = DocHistoryHelper.findDocUnit(vpo);
		}
		return docUnit;
	}

	private static DynamicEntity vpo(String id) {
		DynamicEntity vpo = new DynamicEntityImp("Vpo", 1);
		vpo.setId(id);
		vpo.setVersion(1L);
		vpo.setDomainId("/");
		return vpo;
	}
}
