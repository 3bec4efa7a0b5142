package com.core.cbx.data.security;

import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.user.CntUser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The data access of a user to an entity, from the access objects of the entity in the user's
 * domain (objectType "entity", objectId the entity name in any case): the data rules of the
 * user's groups grant rights under conditions, deny rules (level DATA_DENY) take them back, a
 * deny rule with a fieldId hides that field, and the access object's own conditions apply to
 * all. An entity with no access object in the user's domain is not controlled. The records are
 * read straight from their tables, past the access checks.
 */
public class DataSecurityUtil {

	/**
	 * Shared and immutable: callers that modify the returned list get
	 * UnsupportedOperationException.
	 */
	private static final List<Condition> ANY = Collections.singletonList(new Condition(Condition.ANY));

	/**
	 * @return the conditions of the user's rules granting the right; $ANY for an uncontrolled entity
	 */
	public static List<Condition> getUserAccessConditions(CntUser user, String entityName, int entityVer,
			AccessRight ar) throws DataException {
		// No user means no conditions, and anyMet is false on an empty list.
		if (user == null) {
			return Collections.emptyList();
		}
		List<DynamicEntity> accessObjects = getAccessObjects(user, entityName);
		// An uncontrolled entity grants every right through $ANY. Deny gets no conditions, so
		// nothing is denied.
		if (accessObjects.isEmpty()) {
			return ar == AccessRight.DATA_DENY ? Collections.<Condition>emptyList() : ANY;
		}
		List<Object> conditionIds = new ArrayList<Object>();
		for (DynamicEntity rule : getDataRules(user, accessObjects)) {
			// Rules with a fieldId only hide fields (see getDeniedFields) and never grant entity
			// access.
			if (StringUtils.isEmpty(rule.getString("fieldId")) && grants(rule, ar)) {
				conditionIds.add(rule.get("conditionId"));
			}
		}
		return getConditions(conditionIds);
	}

	/**
	 * @return the conditions of the access objects themselves, $ANY when they have none
	 */
	public static List<Condition> getDefaultAccessConditions(CntUser user, String entityName, int entityVer,
			AccessRight ar) throws DataException {
		// Unlike getUserAccessConditions, user must not be null here, because getAccessObjects
		// reads its domain.
		Object[] ids = values(getAccessObjects(user, entityName), "id");
		List<Object> conditionIds = new ArrayList<Object>();
		for (DynamicEntity c : find("AccessObjectCondition", Restriction.in("accessObjectId", ids))) {
			conditionIds.add(c.get("conditionId"));
		}
		// Access objects without conditions leave the decision to the data rules.
		return conditionIds.isEmpty() ? ANY : getConditions(conditionIds);
	}

	/**
	 * @return the fields denied to the current user
	 */
	public static List<String> getDeniedFields(String entityName, Integer entityVer) throws DataException {
		List<String> fields = new ArrayList<String>();
		// The user comes from the current authentication, not from a parameter. With none, no
		// field is denied.
		CntUser user = AuthenticationUtil.getUser();
		if (user == null) {
			return fields;
		}
		for (DynamicEntity rule : getDataRules(user, getAccessObjects(user, entityName))) {
			// Only rules whose level equals DATA_DENY hide a field.
			if (StringUtils.isNotEmpty(rule.getString("fieldId")) && grants(rule, AccessRight.DATA_DENY)) {
				fields.add(rule.getString("fieldId"));
			}
		}
		return fields;
	}

	/**
	 * @return the restriction every user's view query gets: no copies kept for reference
	 */
	public static Restriction getSystemDefaultRestriction(String entityName) throws DataException {
		// Null when the entity has no isForReference field, meaning no restriction.
		return EntityDefManager.isFieldExists(entityName, "isForReference")
				? Restriction.eq("isForReference", Boolean.FALSE) : null;
	}

	/**
	 * @return whether the user may access the entity with that right: a granting condition and a
	 *         default condition are met and no deny condition is
	 */
	public static boolean hasAccess(CntUser user, DynamicEntity entity, AccessRight ar) throws DataException {
		if (user == null) {
			return false;
		}
		String name = entity.getEntityName();
		int ver = entity.getEntityVersion();
		ExpressionContext context = new ExpressionContext(entity);
		// Conditions are evaluated against the entity, with the user set into the context.
		context.setUser(user.getUserEntity());
		// The checks run in order and stop at the first that decides, so the later queries are
		// only made when the earlier ones pass.
		return anyMet(context, getUserAccessConditions(user, name, ver, ar))
				&& anyMet(context, getDefaultAccessConditions(user, name, ver, ar))
				&& !anyMet(context, getUserAccessConditions(user, name, ver, AccessRight.DATA_DENY));
	}

	/**
	 * The first met condition decides. An empty list gives false: no grant means no access, and no
	 * deny condition denies nothing.
	 */
	private static boolean anyMet(ExpressionContext context, List<Condition> conditions) throws DataException {
		try {
			for (Condition c : conditions) {
				if (context.evaluate(c.getExpression())) {
					return true;
				}
			}
			return false;
		} catch (ExpressionException e) {
			throw new DataException("040001", "Cannot evaluate access condition", e);
		}
	}

	private static boolean grants(DynamicEntity rule, AccessRight ar) {
		// A rule without accessLevel counts as DATA_DELETABLE. Deny needs an exact level; any
		// other right is granted by a rule of that level or higher.
		long level = rule.getLong("accessLevel", Long.valueOf(AccessRight.DATA_DELETABLE.getLevel()));
		return ar == AccessRight.DATA_DENY ? level == ar.getLevel() : level >= ar.getLevel();
	}

	private static List<DynamicEntity> getAccessObjects(CntUser user, String entityName) throws DataException {
		List<DynamicEntity> accessObjects = new ArrayList<DynamicEntity>();
		// Reads every entity access object of the domain and matches the name here, ignoring case.
		for (DynamicEntity ao : find("AccessObject", Restriction.and(Restriction.eq("domainId", user.getDomainId()),
				Restriction.eq("objectType", "entity")))) {
			if (StringUtils.equalsIgnoreCase(ao.getString("objectId"), entityName)) {
				accessObjects.add(ao);
			}
		}
		return accessObjects;
	}

	private static List<DynamicEntity> getDataRules(CntUser user, List<DynamicEntity> accessObjects)
			throws DataException {
		// A user in no group gives no group ids.
		Object[] groupIds = values(find("UserGroupMember", Restriction.eq("userId", user.getId())), "userGroupId");
		return find("DataRule", Restriction.and(Restriction.in("accessObjectId", values(accessObjects, "id")),
				Restriction.in("userGroupId", groupIds)));
	}

	private static List<Condition> getConditions(List<Object> conditionIds) throws DataException {
		List<Condition> conditions = new ArrayList<Condition>();
		for (DynamicEntity c : find("Condition", Restriction.in("id", conditionIds.toArray()))) {
			conditions.add(new Condition(c.getString("expression")));
		}
		return conditions;
	}

	/**
	 * Values keep list order and may hold nulls and duplicates.
	 */
	private static Object[] values(List<DynamicEntity> entities, String fieldId) {
		List<Object> values = new ArrayList<Object>();
		for (DynamicEntity e : entities) {
			values.add(e.get(fieldId));
		}
		return values.toArray();
	}

	@SuppressWarnings("unchecked")
	private static List<DynamicEntity> find(String entityName, Restriction restriction) throws DataException {
		Criterion criterion = new Criterion(entityName);
		criterion.addRestriction(restriction);
		List<DynamicEntity> result = new ArrayList<DynamicEntity>();
		// Closed in the finally block even when the query throws. Inside an active transaction
		// this is the shared connection, whose close() is ignored.
		Connection conn = DaoFactory.getInstance().getConnection();
		try {
			for (Object row : DaoFactory.getMapper(conn, DynamicEntityMapper.class).findEntitesByCriterion(criterion)) {
				// Each row is a column map, turned into an entity by the criterion's entity
				// definition.
				result.add(EntityDaoHelper.toEntity(criterion.getEntityDef(), (Map<String, Object>) row));
			}
		} finally {
			DBUtility.close(conn);
		}
		return result;
	}
}
