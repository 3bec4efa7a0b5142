package com.core.cbx.data.mapper;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;

import java.util.List;
import java.util.Map;

/**
 * Statements on entity tables (DynamicEntityMapper.xml); table and column names come from the
 * entity definitions, values are bound.
 */
public interface DynamicEntityMapper {

	/**
	 * @return the rows of the criterion, each keyed by column name
	 */
	List<DynamicEntity> findEntitesByCriterion(Criterion criterion);

	/**
	 * referTable and both columns are names; parentId is the only value.
	 */
	List<String> getMany2ManyChildrenIds(String referTable, String keyColumn, String lookupColumn, String parentId);

	/**
	 * @return the id of the main entity that holds the child entity of that id
	 */
	String getMainEntityId(String entityName, String id);

	/**
	 * Removes rows of the entity's custom fields; deleteProductFields does the same for product
	 * fields.
	 */
	void deleteCustomFields(DynamicEntity entity);

	void deleteProductFields(DynamicEntity entity);

	/**
	 * Runs the statement under the key "sql" as given.
	 */
	@SuppressWarnings("rawtypes")
	void execDelete(Map params);

	/**
	 * Runs the statement under the key "sql" as given.
	 */
	@SuppressWarnings("rawtypes")
	void execInsert(Map params);
}
