/*
 * Tests view queries over Vpo rows saved into the shared test database. Each test uses its own
 * custText1 value, and its views carry a base criterion on that value, so counts do not depend on
 * rows that other tests leave behind. The tests cover the vpoList view, views built from options
 * and a saved search criterion, and a module with no main entity. They also cover a view listed in
 * SYSTEM_CONFIG that gives the same result after logout.
 */
package com.core.cbx.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.view.entity.ViewDefinition;
import com.core.cbx.view.entity.ViewSearching;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewQueryTest {

	/**
	 * The query id that every view built here points at through queryId.
	 */
	private static final String QUERY = "com.core.cbx.view.ViewQuery.vpoList";

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
	}

	/**
	 * Sets isLatest only on a second save of the same entity, after the first save has stored it
	 * with its text and domain.
	 */
	private static DynamicEntity saveVpo(String text, String domainId, boolean latest) throws Exception {
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		vpo.put("custText1", text);
		vpo.put("domainId", domainId);
		DynamicEntityModel.saveEntity(vpo);
		vpo.put("isLatest", latest);
		DynamicEntityModel.saveEntity(vpo);
		return vpo;
	}

	@Test
	public void countsAndListsTheShippedViewAndABaseCriterionView() throws Exception {
		// The count is compared as a change from before, since other rows may already exist. Only
		// a and b add to it; viewC, which is not latest and is in domain /, does not.
		long before = DynamicEntityModel.findViewQueryCount("vpoList");
		DynamicEntity b = saveVpo("viewB", "SGS", true);
		DynamicEntity a = saveVpo("viewA", "SGS", true);
		saveVpo("viewC", "/", false);
		assertEquals(Long.valueOf(before + 2), DynamicEntityModel.findViewQueryCount("vpoList"));

		ViewDefinition view = ViewModel.getViewDefinitionByName("vpoList");
		// The restriction narrows the rows to the three saved here; only a and b come back, and a
		// comes first although it was saved after b.
		List<DynamicEntity> rows = DynamicEntityModel.findByQuery(view.getId(), view.getQueryId(), null,
				Restriction.in("custText1", new Object[] {"viewA", "viewB", "viewC"}), null, -1);
		assertEquals(Arrays.asList(a.getId(), b.getId()), Arrays.asList(rows.get(0).getId(), rows.get(1).getId()));
		assertEquals(2, rows.size());

		DynamicEntity option = DynamicEntityModel.createDynamicEntity("ViewOption");
		option.put("optionName", "BASE_CRITERION");
		// The base criterion matches refNo against b's reference, so the new view counts exactly
		// one row.
		option.put("optionText", "EXP(11,2,'n',null,0:'refNo',40:'" + b.getReference() + "')");
		DynamicEntity baseView = DynamicEntityModel.createDynamicEntity("View");
		baseView.put("name", "vpoOne");
		baseView.put("moduleId", "vpo");
		baseView.put("queryId", QUERY);
		baseView.put("options", new ArrayList<DynamicEntity>(Arrays.asList(option)));
		DynamicEntityModel.saveEntity(baseView);
		assertEquals(Long.valueOf(1), DynamicEntityModel.findViewQueryCount("vpoOne"));
	}

	/** Saves a Vpo view with the search criterion and the options, given as name and text pairs. */
	private static void saveView(String name, String searchCriterion, String... options) throws Exception {
		// options must have an even length: entry i is an option name and entry i + 1 is its text.
		List<DynamicEntity> list = new ArrayList<DynamicEntity>();
		for (int i = 0; i < options.length; i += 2) {
			DynamicEntity option = DynamicEntityModel.createDynamicEntity("ViewOption");
			option.put("optionName", options[i]);
			option.put("optionText", options[i + 1]);
			list.add(option);
		}
		DynamicEntity view = DynamicEntityModel.createDynamicEntity("View");
		view.put("name", name);
		view.put("moduleId", "vpo");
		view.put("queryId", QUERY);
		view.put("searchCriterion", searchCriterion);
		view.put("options", list);
		DynamicEntityModel.saveEntity(view);
	}

	@Test
	public void latestVersionOptionFalseCountsOlderRows() throws Exception {
		// Three latest rows and one older row all carry allVersions; with LATEST_VERSION false,
		// the view counts all four.
		for (int i = 0; i < 3; i++) {
			saveVpo("allVersions", "SGS", true);
		}
		saveVpo("allVersions", "SGS", false);
		saveView("vpoAllVersions", null, "BASE_CRITERION", "EXP(11,2,'n',null,0:'custText1',40:'allVersions')",
				"LATEST_VERSION", "false");
		assertEquals(Long.valueOf(4), DynamicEntityModel.findViewQueryCount("vpoAllVersions"));
	}

	@Test
	public void savedDateRangeCountsRowsUpdatedInIt() throws Exception {
		saveVpo("ranged", "SGS", true);
		saveVpo("ranged", "SGS", true);
		DynamicEntity old = DbTestSupport.newVpo("ranged");
		// This row's updatedOn lies thirty days back, outside TODAY, so only the two rows saved
		// just now are counted.
		old.put("updatedOn", DateTime.now().plusDays(-30));
		DynamicEntityModel.saveEntity(old);
		String base = "EXP(11,2,'n',null,0:'custText1',40:'ranged')";
		ViewSearching search = new ViewSearching(null);
		search.setDateRange("TODAY");
		// The date range reaches the view through the search criterion printed by ViewSearching,
		// while the BASE_CRITERION option narrows the rows to this test's own.
		saveView("vpoToday", search.toNode().toString(), "BASE_CRITERION", base);
		assertEquals(Long.valueOf(2), DynamicEntityModel.findViewQueryCount("vpoToday"));
		// An unknown range name is accepted when the view is saved and fails only when counting,
		// as a DataException.
		search.setDateRange("SOMEDAY");
		saveView("vpoSomeday", search.toNode().toString(), "BASE_CRITERION", base);
		try {
			DynamicEntityModel.findViewQueryCount("vpoSomeday");
			fail("counted an unknown date range");
		} catch (DataException e) {
			// the search error
		}
	}

	@Test
	public void aViewOfAModuleWithoutMainEntityListsNothing() throws Exception {
		// An unsaved View whose module id is nothing; the query is expected to return an empty
		// list rather than throw.
		DynamicEntityImp entity = new DynamicEntityImp("View", 1);
		entity.put("name", "noModule");
		entity.put("moduleId", "nothing");
		ViewDefinition view = new ViewDefinition(entity);
		assertTrue(DynamicEntityModel.findByViewQuery(view, QUERY, new HashMap<String, Restriction>(),
				new HashMap<String, List<Order>>(), new ArrayList<String>(), -1, Collections.<String, Object>emptyMap())
				.isEmpty());
	}

	@Test
	public void aViewOpenToAllRunsWithoutAUser() throws Exception {
		// Lists openView under the nonSysRestrictedViews config key for domain /;
		// try-with-resources closes the statement and the connection.
		try (Connection conn = DaoFactory.getInstance().getConnection();
				PreparedStatement insert = conn.prepareStatement(
						"INSERT INTO SYSTEM_CONFIG (CONFIG_KEY, DOMAIN_ID, CONFIG_VALUE) VALUES (?, '/', ?)")) {
			insert.setString(1, "system.view.nonSysRestrictedViews");
			insert.setString(2, "openView");
			insert.executeUpdate();
		}
		DynamicEntityImp entity = new DynamicEntityImp("View", 1);
		entity.put("name", "openView");
		entity.put("moduleId", "nothing");
		ViewDefinition view = new ViewDefinition(entity);
		int rows = DynamicEntityModel.findByViewQuery(view, QUERY, new HashMap<String, Restriction>(),
				new HashMap<String, List<Order>>(), new ArrayList<String>(), -1, new HashMap<String, Object>()).size();
		// The same query is repeated with no user logged in and must return the same number of
		// rows; finally logs the system user back in for later tests.
		AuthenticationUtil.logout();
		try {
			assertEquals(rows, DynamicEntityModel.findByViewQuery(view, QUERY, new HashMap<String, Restriction>(),
					new HashMap<String, List<Order>>(), new ArrayList<String>(), -1, new HashMap<String, Object>()).size());
		} finally {
			AuthenticationUtil.systemTempLogin();
		}
	}
}
