/*
 * Checks how RestrictionHelper turns restrictions into SQL for a view of module vpo. Field ids
 * become upper snake-case columns behind a {CNT_VPO} table marker, and values are written as
 * literals. resolveTables strips the braces, and order clauses fall back to the view's own
 * sortings.
 */
package com.core.cbx.data.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RestrictionHelperTest {

	/**
	 * Module vpo yields the CNT_VPO marker, and the one refNo descending sorting is used when no
	 * order is given.
	 */
	private static ViewDefinition view() throws Exception {
		DynamicEntityImp sorting = new DynamicEntityImp("ViewSorting", 1);
		sorting.put("fieldId", "refNo");
		sorting.put("sortingType", "desc");
		DynamicEntityImp view = new DynamicEntityImp("View", 1);
		view.put("moduleId", "vpo");
		view.put("sortings", Arrays.asList(sorting));
		return new ViewDefinition(view);
	}

	private static Restriction criterion(String text) throws DataException {
		return new Restriction(new SearchCriterionParser().parse(text));
	}

	@Test
	public void criterionAndRestrictionsRenderAsLiteralsWithTableMarkers() throws Exception {
		// The criterion ORs three expressions. The date one covers the single day 02/01/2024 under
		// DD/MM/YYYY, so it renders as >= 2024-01-02 and < 2024-01-03. The value true renders as
		// 1.
		Restriction r = Restriction.and(criterion("OP(2,'n',EXP(11,2,'a',null,0:'custText1',40:'O''Neil {X}'),"
				+ "EXP(19,3,'b','DD/MM/YYYY',0:'createdOn',40:'02/01/2024',40:'02/01/2024'),EXP(28,2,'c',null,0:'status'))"),
				Restriction.not(Restriction.in("domainId", new Object[] {"SGS", "/"})), Restriction.eq("isLatest", true));
		String sql = RestrictionHelper.toRestrictionSql(view(), r);
		assertEquals("((({CNT_VPO}.CUST_TEXT1 = 'O''Neil {X}') OR ({CNT_VPO}.CREATED_ON >= TIMESTAMP '2024-01-02 00:00:00.0'"
				+ " AND {CNT_VPO}.CREATED_ON < TIMESTAMP '2024-01-03 00:00:00.0') OR ({CNT_VPO}.STATUS IS NULL))"
				+ " AND (NOT ({CNT_VPO}.DOMAIN_ID IN ('SGS', '/'))) AND ({CNT_VPO}.IS_LATEST = 1))", sql);
		// Only the {CNT_VPO}. markers change; the {X} inside the quoted value stays as it is.
		assertEquals(sql.replace("{CNT_VPO}.", "CNT_VPO."), RestrictionHelper.resolveTables(sql));
	}

	@Test
	public void processedRestrictionNamesItsEntityTable() throws Exception {
		Restriction r = Restriction.eq("parentId", "p1");
		// After this call the marker names the VpoItem table rather than the view's CNT_VPO.
		RestrictionHelper.processForViewSql("VpoItem", r);
		assertEquals("({CNT_VPO_ITEM}.PARENT_ID = 'p1')", RestrictionHelper.toRestrictionSql(view(), r));
	}

	@Test
	public void unsupportedOperatorOrUnknownFieldFails() throws Exception {
		// The two texts differ in the leading number and in the field id, yet both must fail with
		// the same error id.
		for (String text : new String[] {"EXP(4,2,'a',null,0:'refNo',40:'x')", "EXP(11,2,'a',null,0:'nothing',40:'x')"}) {
			try {
				RestrictionHelper.toRestrictionSql(view(), criterion(text));
				fail(text);
			}
			catch (DataException e) {
				assertEquals("020301", e.getId());
			}
		}
	}

	@Test
	public void ordersOrElseTheViewSortings() throws Exception {
		assertEquals("{CNT_VPO}.CUST_TEXT1 ASC",
				RestrictionHelper.toOrderBySql(view(), Arrays.asList(Order.asc("custText1"))));
		// With an empty order list the view's refNo desc sorting is used instead.
		assertEquals("{CNT_VPO}.REF_NO DESC", RestrictionHelper.toOrderBySql(view(), Collections.<Order>emptyList()));
	}
}
