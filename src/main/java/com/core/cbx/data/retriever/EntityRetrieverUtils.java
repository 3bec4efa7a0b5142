package com.core.cbx.data.retriever;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the ids of the entities of a criterion that the current user may read; EntityRetriever
 * applies the user's access restriction.
 */
public class EntityRetrieverUtils {

	public static List<DynamicEntity> retrieveEntitiesWithAclApplied(Connection conn, Criterion criterion)
			throws DataException {
		// Works on a copy so the caller's criterion keeps its own select fields; only the id
		// column is read.
		Criterion c = criterion.copy();
		c.setSelectFields(Arrays.asList("id"));
		EntityRetriever retriever = new EntityRetriever(conn, c);
		// All fetching is off, so each entity holds just its row; retrieveList still adds the ACL
		// restriction for main entities.
		retriever.setFetchChild(false);
		retriever.setFetchCodeListField(false);
		retriever.setFetchLinkedField(false);
		retriever.setFetchFullLinkedField(false);
		return retriever.retrieveList();
	}
}
