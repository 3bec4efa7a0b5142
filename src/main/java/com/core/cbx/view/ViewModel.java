/*
 * Loads a view definition by id or by name on one connection. It reads the first matching View
 * row, then fills each children field of the latest View definition with the rows of the lookup
 * entity whose lookup key equals the view's id. The result is marked unmodified and wrapped in a
 * ViewDefinition, and the connection is closed on every path.
 */
package com.core.cbx.view;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.retriever.EntityRetriever;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.view.entity.ViewDefinition;

import java.sql.Connection;
import java.util.List;

/**
 * Loads views: the View row with its options, columns, actions and sortings; its advanced search
 * is a reference loaded on first use.
 */
public class ViewModel {

	private static final String VIEW = "View";

	public static ViewDefinition getViewDefinitionById(String id) throws SystemException {
		return load("id", id);
	}

	public static ViewDefinition getViewDefinitionByName(String name) throws DataException {
		return load("name", name);
	}

	private static ViewDefinition load(String field, String value) throws DataException {
		Connection conn = DaoFactory.getInstance().getConnection();
		try {
			List<DynamicEntity> views = retrieve(conn, VIEW, field, value);
			// An unknown id or name fails with 020311 instead of returning null.
			if (views.isEmpty()) {
				throw new DataException("020311", "No view with " + field + " " + value);
			}
			// When several rows match, only the first is used.
			DynamicEntity view = views.get(0);
			for (FieldDefinition fd : EntityDefModel.getChildrenFieldDefinitions(
					EntityDefManager.getLatestEntityDefinition(VIEW))) {
				view.put(fd.getFieldId(), retrieve(conn, fd.getEntityLookup(), fd.getEntityLookupKey(), view.getId()));
			}
			// Clears the flags set by the puts above, so the loaded view does not count as
			// changed.
			view.clearModifiedFlag();
			return new ViewDefinition(view);
		}
		catch (ActionException e) {
			throw new DataException("020312", "Failed to read the search criterion of view " + value, e);
		}
		finally {
			DBUtility.close(conn);
		}
	}

	private static List<DynamicEntity> retrieve(Connection conn, String entityName, String field, String value)
			throws DataException {
		Criterion c = new Criterion(entityName);
		c.addRestriction(Restriction.eq(field, value));
		EntityRetriever retriever = new EntityRetriever(conn, c);
		// Child collections are not fetched here, because load fills the View's children fields
		// itself and goes only one level deep.
		retriever.setFetchChild(false);
		return retriever.retrieveList();
	}
}
