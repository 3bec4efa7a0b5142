/*
 * Creates each record of a spoke domain with a fresh UUID and the domain's id. Records are linked
 * either by putting ids into fields or by adding child records into collection fields of their
 * parent. Nothing is saved until saveExternalAccessDomain writes them in a fixed order: domain,
 * users, user groups, roles, access rule, conditions, actions, access objects, rule actions, then
 * domain groups. It also copies codelist books between domains through the delivery copy.
 */
package com.core.cbx.domain.externalAccess;

import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.domain.delivery.DeliveryModel;
import com.core.cbx.domain.delivery.exception.DeliveryException;
import com.core.cbx.security.acl.AccessRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the records of a spoke domain (domain, roles, groups, users, conditions, access objects
 * and their rules) in memory and saves them.
 */
public class ExternalAccessDomainHelper {

	/**
	 * Every new record gets a new UUID up front, so other records can refer to it by id before
	 * anything is saved.
	 */
	private static DynamicEntity newEntity(String entityName, String domainId) throws DataException {
		DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
		entity.setId(UUIDGenerator.getUUID());
		entity.setDomainId(domainId);
		return entity;
	}

	private static DynamicEntity newChild(DynamicEntity parent, String fieldId, String entityName)
			throws DataException {
		// The child takes the parent's domain id, so a child of a spoke record stays in the spoke
		// domain.
		DynamicEntity child = newEntity(entityName, parent.getDomainId());
		Collection<DynamicEntity> children = parent.getEntityCollection(fieldId);
		// A parent with no collection in that field yet gets a new list, so the first child
		// creates the field.
		if (children == null) {
			children = new ArrayList<DynamicEntity>();
			parent.put(fieldId, children);
		}
		children.add(child);
		return child;
	}

	/**
	 * @return the domain of the master record: its id is the master's reference number
	 */
	public static DynamicEntity transformMasterToDomain(DynamicEntity master) throws DataException {
		DynamicEntity domain = DynamicEntityModel.createDynamicEntity("Domain");
		// The id and domain id are both the master's reference, and the master's own domain
		// becomes the hub. A party with reference P01 in domain H gives a Domain with id P01,
		// domainId P01 and hubDomainId H.
		domain.setId(master.getReference());
		domain.setDomainId(master.getReference());
		domain.setHubDomainId(master.getDomainId());
		domain.put("name", master.getString("name"));
		return domain;
	}

	public static DynamicEntity createDomain(String accessCategory, DynamicEntity externalParty)
			throws DataException {
		DynamicEntity domain = transformMasterToDomain(externalParty);
		// The access category is kept as the domain's description.
		domain.put("description", accessCategory);
		return domain;
	}

	public static DynamicEntity createRole(DynamicEntity domain, String name) throws DataException {
		DynamicEntity role = newEntity("Role", domain.getId());
		role.put("name", name);
		return role;
	}

	public static DynamicEntity createUserGroup(String domainId, String name) throws DataException {
		DynamicEntity group = newEntity("UserGroup", domainId);
		group.put("name", name);
		return group;
	}

	public static DynamicEntity createDomainGroup(DynamicEntity domain, String name) throws DataException {
		DynamicEntity group = newEntity("DomainGroup", domain.getId());
		group.put("name", name);
		return group;
	}

	/**
	 * @return the administrator of the spoke domain, login id "&lt;domain id&gt;.admin", in the
	 *         admin group and role
	 */
	@SuppressWarnings("rawtypes")
	public static List setupUsers(DynamicEntity domain, DynamicEntity externalParty, DynamicEntity adminGroup,
			DynamicEntity adminRole) throws DataException {
		DynamicEntity user = newEntity("User", domain.getId());
		// Lower-cases the domain id, so domain P01 gives the login id p01.admin.
		String loginId = StringUtils.lowerCase(domain.getId()) + ".admin";
		user.put("loginId", loginId);
		user.put("userName", externalParty.getString("name"));
		user.put("email", externalParty.getString("email"));
		user.put("password", getDefaultPassword(loginId));
		// singletonList is fixed-size; the ArrayList copy returned at the end lets callers add
		// more users.
		List<DynamicEntity> users = Collections.singletonList(user);
		addUsersToGroup(users, adminGroup);
		// The role membership goes under the role's members, while the group membership goes under
		// the user's groupMembers.
		newChild(adminRole, "members", "RoleMember").put("userId", user.getId());
		return new ArrayList<DynamicEntity>(users);
	}

	/**
	 * @return the first 12 hex digits of the SHA-256 of the login id
	 */
	public static String getDefaultPassword(String loginId) throws DataException {
		// sha256Hex returns lower-case hex, so the result is 12 characters from 0-9 and a-f.
		return DigestUtils.sha256Hex(loginId).substring(0, 12);
	}

	public static void addUsersToGroup(List<DynamicEntity> users, DynamicEntity userGroup) throws DataException {
		for (DynamicEntity user : users) {
			// Membership rows are children of each user and are saved with the user; the group
			// only supplies its id.
			DynamicEntity member = newChild(user, "groupMembers", "UserGroupMember");
			member.put("userId", user.getId());
			member.put("userGroupId", userGroup.getId());
		}
	}

	public static DynamicEntity createUserAcsRule(DynamicEntity domain) throws DataException {
		DynamicEntity rule = newEntity("UserAcsRule", domain.getId());
		// Named $DEFAULT, with its own domain as the access domain.
		rule.put("name", "$DEFAULT");
		rule.put("accessDomainId", domain.getId());
		return rule;
	}

	public static DynamicEntity createCondition(DynamicEntity domain, String name, String expression)
			throws DataException {
		DynamicEntity condition = newEntity("Condition", domain.getId());
		condition.put("name", name);
		condition.put("expression", expression);
		return condition;
	}

	public static DynamicEntity createAccessObject(DynamicEntity domain, String objectType, String objectId)
			throws DataException {
		DynamicEntity accessObject = newEntity("AccessObject", domain.getId());
		accessObject.put("objectType", objectType);
		accessObject.put("objectId", objectId);
		return accessObject;
	}

	public static void newAcsObjConditionToAccessObject(DynamicEntity accessObject, DynamicEntity condition)
			throws DataException {
		// Links an existing condition by id only; the condition itself is saved through the
		// domain's conditions list.
		newChild(accessObject, "conditions", "AccessObjectCondition").put("conditionId", condition.getId());
	}

	public static void newUIRuleToAccessObject(DynamicEntity accessObject, DynamicEntity role,
			DynamicEntity condition, String uiId) throws DataException {
		// Defaults the level to UI_EDITABLE.
		newUIRuleToAccessObject(accessObject, role, condition, uiId, AccessRight.UI_EDITABLE.getLevel());
	}

	public static void newUIRuleToAccessObject(DynamicEntity accessObject, DynamicEntity role,
			DynamicEntity condition, String uiId, int accessLevel) throws DataException {
		DynamicEntity rule = newChild(accessObject, "uiRules", "UIRule");
		rule.put("roleId", role.getId());
		rule.put("conditionId", condition.getId());
		rule.put("uiId", uiId);
		// The int level is stored boxed as a Long.
		rule.put("accessLevel", Long.valueOf(accessLevel));
	}

	/**
	 * A data rule with no level, which grants the group full access under the condition.
	 */
	public static void newDataRuleToAccessObject(DynamicEntity accessObject, DynamicEntity userGroup,
			DynamicEntity condition) throws DataException {
		DynamicEntity rule = newChild(accessObject, "dataRules", "DataRule");
		rule.put("userGroupId", userGroup.getId());
		// With no accessLevel, DataSecurityUtil.grants reads DATA_DELETABLE's level, so any right
		// whose level is no higher than that is granted. With no fieldId, the rule counts toward
		// entity access rather than hiding a field.
		rule.put("conditionId", condition.getId());
	}

	/**
	 * The action is kept under "actions" of the access object until the domain is saved.
	 */
	public static void newActionsToAccessObject(DynamicEntity accessObject, String actionId) throws DataException {
		DynamicEntity action = newChild(accessObject, "actions", "AccessObjectAction");
		// The action also carries its access object's id, so it can be saved on its own before the
		// access object is.
		action.put("accessObjectId", accessObject.getId());
		action.put("actionId", actionId);
	}

	/**
	 * @return one rule per condition: allowed under the allowed conditions, refused under the others
	 */
	public static List<DynamicEntity> newRuleActions(DynamicEntity accessObject, String actionId, DynamicEntity role,
			List<String> allowedConditions, List<String> disallowedConditions, Map<String, DynamicEntity> conditions)
			throws DataException {
		List<DynamicEntity> rules = new ArrayList<DynamicEntity>();
		// Allowed rules come first, then refused ones, each in list order. A condition id missing
		// from the map gives null, and condition.getId() then throws NullPointerException.
		for (String conditionId : allowedConditions) {
			rules.add(newRuleAction(accessObject, actionId, role, conditions.get(conditionId), true));
		}
		for (String conditionId : disallowedConditions) {
			rules.add(newRuleAction(accessObject, actionId, role, conditions.get(conditionId), false));
		}
		return rules;
	}

	private static DynamicEntity newRuleAction(DynamicEntity accessObject, String actionId, DynamicEntity role,
			DynamicEntity condition, boolean allowed) throws DataException {
		// Rule actions are standalone records in the access object's domain, not children of it,
		// so they are saved only through the domain's ruleActions list.
		DynamicEntity rule = newEntity("RuleAction", accessObject.getDomainId());
		rule.put("accessObjectId", accessObject.getId());
		rule.put("actionId", actionId);
		rule.put("roleId", role.getId());
		rule.put("conditionId", condition.getId());
		rule.put("allowed", allowed);
		return rule;
	}

	public static void saveEntities(Collection<DynamicEntity> entities) throws DataException {
		for (DynamicEntity entity : entities) {
			// Saved one by one in iteration order; a failure stops the loop with the earlier
			// records already saved, unless an enclosing transaction rolls them back.
			DynamicEntityModel.saveEntity(entity);
		}
	}

	public static void saveExternalAccessDomain(ExternalAccessDomain domain) throws DataException {
		// The domain goes first, then users, then the groups and roles whose ids their memberships
		// hold.
		DynamicEntityModel.saveEntity(domain.getDomain());
		saveEntities(domain.getUsers());
		saveEntities(domain.getUserGroups());
		saveEntities(domain.getRoles());
		DynamicEntityModel.saveEntity(domain.getUserAcsRule());
		saveEntities(domain.getConditions());
		// the actions first: saving an access object clears the new flags of those it holds
		for (DynamicEntity accessObject : domain.getAccessObjects()) {
			// An access object with no actions has no collection, so the null check skips it.
			if (accessObject.getEntityCollection("actions") != null) {
				saveEntities(accessObject.getEntityCollection("actions"));
			}
		}
		saveEntities(domain.getAccessObjects());
		// Rule actions go after the access objects and roles whose ids they hold.
		saveEntities(domain.getRuleActions());
		saveEntities(domain.getDomainGroups());
	}

	/**
	 * Copies every codelist book of one domain, with its codelists, into another.
	 */
	public static void cloneCodelist(String fromDomainId, String toDomainId) throws DataException {
		Criterion criterion = new Criterion("CodelistBook");
		criterion.addRestriction(Restriction.eq("domainId", fromDomainId));
		try {
			// The true argument is passed through to findEntities. Each book found is copied with
			// its children into the target domain and saved as a new record.
			for (DynamicEntity book : DynamicEntityModel.findEntities(criterion, true)) {
				DynamicEntityModel.saveEntity(DeliveryModel.copyDocToRecipient(book, toDomainId, null));
			}
		} catch (DeliveryException e) {
			// Keeps the delivery error id, so the cause's id survives being wrapped again.
			throw new DataException(e.getId(), "Failed to clone the codelists of " + fromDomainId, e);
		}
	}
}
