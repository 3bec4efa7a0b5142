/*
 * Walks a single database connection through the life cycle of the session-info mapper. Three
 * sessions are registered, one of them is expired, and the sessions are listed by user and by
 * domain, both with and without expired ones. A third session has its last-request time refreshed
 * and is then removed. The connection is closed in finally, so a failed assertion does not leave
 * it open.
 */
package com.core.cbx.security.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DbTestSupport;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.session.mapper.SessionInfoMapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionInfoMapperTest {

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
	}

	/**
	 * Reduces sessions to their ids while keeping the mapper's order, so the list comparisons
	 * below also depend on that order.
	 */
	private static List<String> ids(List<CntSessionInfo> sessions) {
		List<String> ids = new ArrayList<String>();
		for (CntSessionInfo s : sessions) {
			ids.add(s.getSessionId());
		}
		return ids;
	}

	@Test
	public void registersListsExpiresRefreshesAndRemovesSessions() throws Exception {
		Connection conn = DaoFactory.getInstance().getConnection();
		try {
			SessionInfoMapper mapper = DaoFactory.getMapper(conn, SessionInfoMapper.class);
			mapper.registerNewSession(new CntSessionInfo("s1", "alice", "/"));
			mapper.registerNewSession(new CntSessionInfo("s2", "alice", "/"));
			mapper.registerNewSession(new CntSessionInfo("s3", "bob", "D2"));
			assertEquals("alice", mapper.getCntSessionInfo("s1").getUser());
			// containsAll tolerates other users who are already stored in the shared database.
			assertTrue(mapper.getAllUsers().containsAll(List.of("alice", "bob")));

			mapper.expireCntSessionInfo("s2");
			assertTrue(mapper.getCntSessionInfo("s2").isExpired());
			// The boolean decides whether expired sessions are included: false drops s2, and true
			// returns s1 and then s2. s3 has another user and domain, so it never appears in these
			// lists.
			assertEquals(List.of("s1"), ids(mapper.getAllCntSessions("alice", false)));
			assertEquals(List.of("s1", "s2"), ids(mapper.getAllCntSessions("alice", true)));
			assertEquals(List.of("s1"), ids(mapper.getAllCntSessionsByDomainId("/", false)));
			assertEquals(List.of("s1", "s2"), ids(mapper.getAllCntSessionsByDomainId("/", true)));

			DateTime noon = new DateTime(2024, 5, 1, 12, 0, 0);
			// Refreshing with a fixed timestamp lets the read-back value be compared for exact
			// equality.
			mapper.refreshLastRequest("s3", noon);
			assertEquals(noon, mapper.getCntSessionInfo("s3").getLastRequest());
			mapper.removeCntSessionInfo("s3");
			assertNull(mapper.getCntSessionInfo("s3"));
		} finally {
			DBUtility.close(conn);
		}
	}
}
