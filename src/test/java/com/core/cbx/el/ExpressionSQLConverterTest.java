/*
 * Checks ExpressionSQLConverter on the few condition forms it accepts, both as SQL through
 * toRestriction and as a boolean through ExpressionContext.evaluate. Every other form must fail
 * with one error id. sql() converts against an entity with null fields and a user in domain SGS.
 */
package com.core.cbx.el;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.el.exception.ExpressionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ExpressionSQLConverterTest {

	private static ExpressionContext context(String domainId, String custText1) {
		DynamicEntity vpo = new DynamicEntityImp("Vpo", 1);
		vpo.put("domainId", domainId);
		vpo.put("custText1", custText1);
		DynamicEntity user = new DynamicEntityImp("User", 1);
		user.put("domainId", "SGS");
		ExpressionContext context = new ExpressionContext(vpo);
		context.setUser(user);
		return context;
	}

	/**
	 * Column names come from the Vpo definition at version 1; values are added to params in the
	 * order they occur.
	 */
	private static String sql(String expression, List<Object> params) throws ExpressionException {
		return ExpressionSQLConverter.toRestriction(expression, context(null, null))
				.toSql(EntityDefManager.getEntityDefinition("Vpo", 1), params);
	}

	@Test
	public void eachFormBecomesRestrictionAndAnswer() throws Exception {
		List<Object> params = new ArrayList<Object>();
		// user.domainId is read from the context and bound, so SGS becomes a parameter.
		assertEquals("DOMAIN_ID = ?", sql("entity.domainId = user.domainId", params));
		assertEquals("CUST_TEXT1 = ?", sql("'draft' = entity.custText1", params));
		// Comparing with null adds no parameter, which is why params below holds only SGS and
		// draft.
		assertEquals("CUST_TEXT2 IS NULL", sql("null = entity.?custText2", params));
		assertEquals(Arrays.asList((Object) "SGS", "draft"), params);
		assertEquals("1 = 1", sql("$ANY", params));
		// In both forms lockingStatus does not become a column: against null it is always true and
		// against $locked always false. This matches the evaluate results below for an entity
		// without the field.
		assertEquals("1 = 1", sql("null = entity.?lockingStatus", params));
		assertEquals("NOT (1 = 1)", sql("entity.?lockingStatus = '$locked'", params));

		assertTrue(context("SGS", null).evaluate("entity.domainId = user.domainId"));
		assertFalse(context("HK", null).evaluate("entity.domainId = user.domainId"));
		assertTrue(context("HK", "draft").evaluate("entity.custText1 = 'draft'"));
		assertFalse(context("HK", "draft").evaluate("null = entity.?custText1"));
		assertTrue(context("HK", null).evaluate("null = entity.?lockingStatus"));
		assertFalse(context("HK", null).evaluate("entity.?lockingStatus = '$locked'"));
		assertTrue(context("HK", null).evaluate("$ANY"));
	}

	@Test
	public void otherExpressionsAreRefused() {
		// A != operator, user on the left, two entity fields, lockingStatus without ?, and null
		// are all refused.
		for (String expression : new String[] {"entity.domainId != 'x'", "user.domainId = 'x'",
				"entity.domainId = entity.custText1", "entity.lockingStatus = 'x'", null}) {
			try {
				sql(expression, new ArrayList<Object>());
				fail(expression);
			} catch (ExpressionException e) {
				assertEquals("000001", e.getId());
			}
		}
	}
}
