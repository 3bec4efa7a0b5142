/*
 * Builds and queries the external (spoke) domains through which outside parties reach a hub
 * domain's master records, and sends the related notifications. setupNewDomain first assembles a
 * whole spoke domain in memory from the static condition tables and access lists: roles, user
 * groups, users, shared conditions, access objects and rules. It then saves the domain in one call
 * and clones codelists into it. registerPartyDomainRelationship and addDomainToGroup write the
 * DomainMasterMapping and DomainGroupMember rows that the later lookups read back. Notification
 * methods fetch named profiles from domain "/" and throw DataException when one is absent.
 */
package com.core.cbx.domain.externalAccess;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.SynchronizationModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.domain.delivery.DeliveryModel;
import com.core.cbx.domain.delivery.exception.DeliveryException;
import com.core.cbx.master.MasterProfileModel;
import com.core.cbx.notification.NotificationModel;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.util.UrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class represents Access Control Layer between master and external domain.
 */
public final class ExternalAccessModel {

	/**
	 * Shared logger; every use in this class is a debug message written after a domain-group,
	 * registration or request-notification step.
	 */
	private static final CNTLogger LOGGER = LogFactory.getLogger(ExternalAccessModel.class);

	/**
	 * System configuration key read by getExternalCategories; its value is split on commas into
	 * the access categories.
	 */
	private static final String SYSTEM_EXTERNAL_CATEGORY = "system.external.category";

	/**
	 * Profile names looked up by getNotificationProfile in domain "/"; resolveProfileName picks
	 * between the approve and reject names from the request status.
	 */
	private static final String APPROVE_NOTIFICATION_PROFILE = "Approve External Access Request Profile";
	private static final String REJECT_NOTIFIACTION_PROFILE = "Reject External Access Request Profile";
	/**
	 * sendMasterAccountNotification needs both account profiles to exist before it sends anything
	 * to any user.
	 */
	private static final String MASTER_ACCOUNT_NOTIFCATION_ACTIVATION_PROFILE = "External Domain Account Activation Notification Profile";
	private static final String MASTER_ACCOUNT_NOTIFCATION_PASSWORD_PROFILE = "External Domain Account Password Notification Profile";

	/**
	 * Key under which the login page URL is passed to notification templates; the value is the
	 * server URL with LOGIN_JSP appended.
	 */
	private static final String PARAMS_NAME_URL = "serverUrl";
	private static final String LOGIN_JSP = "/login.jsp";

	// Access Object Condition
	private static final String CONDITION_DOMAIN_MATCHING = "domainMatching";
	/**
	 * Condition ids. Each is a key in CONDITION_MAP and may appear in the matrices below; an id
	 * used in a matrix but missing from CONDITION_MAP would make conditionMap.get return null in
	 * setupNewDomain.
	 */
	private static final String CONDITION_EDITING_STATUS_DRAFT = "editingStatusDraft";
	private static final String CONDITION_EDITING_STATUS_PENDING = "editingStatusPending";
	private static final String CONDITION_EDITING_STATUS_CONFIRMED = "editingStatusConfirmed";
	/**
	 * Locking-status conditions; the matrices pair them with editing-status conditions, for
	 * example draft with locked.
	 */
	private static final String CONDITION_INTERNAL_STATUS_LOCKED = "internalStatusLocked";
	private static final String CONDITION_INTERNAL_STATUS_UNLOCKED = "internalStatusUnlocked";
	private static final String CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS = "internalStatusLockedByOthers";

	/**
	 * Per-action rules for master forms. Each entry pairs an action id with the conditions under
	 * which it is allowed and those under which it is not, and setupNewDomain turns both lists
	 * into rule actions for the default and admin roles. editDoc is allowed on an unlocked draft.
	 * saveDoc, baseSaveDoc, saveAndConfirm and discardDoc need a locked draft. amendDoc needs a
	 * confirmed, unlocked record. loadDoc lists all six status conditions as allowed and none as
	 * disallowed.
	 */
	private static final ConditionInfo[] MASTER_ACTION_CONDITION_MATRIX = {
			new ConditionInfo("editDoc",
					new String[] { CONDITION_EDITING_STATUS_DRAFT,
							CONDITION_INTERNAL_STATUS_UNLOCKED },
					new String[] { CONDITION_EDITING_STATUS_PENDING,
							CONDITION_EDITING_STATUS_CONFIRMED,
							CONDITION_INTERNAL_STATUS_LOCKED,
							CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS }),
			new ConditionInfo("amendDoc",
					new String[] { CONDITION_EDITING_STATUS_CONFIRMED,
							CONDITION_INTERNAL_STATUS_UNLOCKED },
					new String[] { CONDITION_EDITING_STATUS_PENDING,
							CONDITION_EDITING_STATUS_DRAFT,
							CONDITION_INTERNAL_STATUS_LOCKED,
							CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS }),
			new ConditionInfo("saveDoc",
					new String[] { CONDITION_EDITING_STATUS_DRAFT,
							CONDITION_INTERNAL_STATUS_LOCKED },
					new String[] { CONDITION_EDITING_STATUS_PENDING,
							CONDITION_EDITING_STATUS_CONFIRMED,
							CONDITION_INTERNAL_STATUS_UNLOCKED,
							CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS }),
			new ConditionInfo(
					"baseSaveDoc",
					new String[] { CONDITION_EDITING_STATUS_DRAFT,
							CONDITION_INTERNAL_STATUS_LOCKED },
					new String[] { CONDITION_EDITING_STATUS_PENDING,
							CONDITION_EDITING_STATUS_CONFIRMED,
							CONDITION_INTERNAL_STATUS_UNLOCKED,
							CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS }),
			new ConditionInfo(
					"saveAndConfirm",
					new String[] { CONDITION_EDITING_STATUS_DRAFT,
							CONDITION_INTERNAL_STATUS_LOCKED },
					new String[] { CONDITION_EDITING_STATUS_PENDING,
							CONDITION_EDITING_STATUS_CONFIRMED,
							CONDITION_INTERNAL_STATUS_UNLOCKED,
							CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS }),
			new ConditionInfo("discardDoc",
					new String[] { CONDITION_EDITING_STATUS_DRAFT,
							CONDITION_INTERNAL_STATUS_LOCKED },
					new String[] { CONDITION_EDITING_STATUS_PENDING,
							CONDITION_EDITING_STATUS_CONFIRMED,
							CONDITION_INTERNAL_STATUS_UNLOCKED,
							CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS }),
			new ConditionInfo("loadDoc", new String[] {
					CONDITION_EDITING_STATUS_DRAFT,
					CONDITION_INTERNAL_STATUS_UNLOCKED,
					CONDITION_EDITING_STATUS_PENDING,
					CONDITION_EDITING_STATUS_CONFIRMED,
					CONDITION_INTERNAL_STATUS_LOCKED,
					CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS }
					, new String[0])};

	/**
	 * Single "ui" entry for master forms. Its allowed conditions (draft, locked) become
	 * UI_EDITABLE rules and its disallowed ones become UI_READONLY rules, for both the default and
	 * the admin role.
	 */
	private static final ConditionInfo[] MASTER_UI_CONDITION_MATRIX = {
			new ConditionInfo("ui",
					new String[] { CONDITION_EDITING_STATUS_DRAFT,
							CONDITION_INTERNAL_STATUS_LOCKED },
					new String[] { CONDITION_EDITING_STATUS_PENDING,
							CONDITION_EDITING_STATUS_CONFIRMED,
							CONDITION_INTERNAL_STATUS_UNLOCKED,
							CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS }) };

	/**
	 * Maps each condition id to the expression text stored on its condition entity. setupNewDomain
	 * creates one condition per entry, eight in all; "$ANY" maps to itself.
	 */
	private static final Map<String, String> CONDITION_MAP;
	static {
		// Filled in a local map and then wrapped unmodifiable, so the shared table cannot change
		// after class initialization.
		Map<String, String> conditionMap = new HashMap<String, String>();

		conditionMap.put("$ANY", "$ANY");
		conditionMap.put(CONDITION_DOMAIN_MATCHING,
				"entity.domainId = user.domainId");
		conditionMap.put(CONDITION_EDITING_STATUS_DRAFT,
				"entity.editingStatus = 'draft'");
		conditionMap.put(CONDITION_EDITING_STATUS_PENDING,
				"entity.editingStatus = 'pending'");
		conditionMap.put(CONDITION_EDITING_STATUS_CONFIRMED,
				"entity.editingStatus = 'confirmed'");
		conditionMap.put(CONDITION_INTERNAL_STATUS_UNLOCKED,
				"null = entity.?lockingStatus");
		conditionMap.put(CONDITION_INTERNAL_STATUS_LOCKED,
				"entity.lockingStatus = '$locked'");
		conditionMap.put(CONDITION_INTERNAL_STATUS_LOCKED_BY_OTHERS,
				"entity.lockingStatus = '$lockedByOthers'");

		CONDITION_MAP = Collections.unmodifiableMap(conditionMap);
	}

	// NAVI access
	private static final List<String> NAVI_ACCESS_LIST;
	static {
		// Navigation ids granted by setupNewDomain. The admin role gets every entry and the
		// default role only the one at index 0, so "ui" must stay first.
		List<String> uiAccessList = new ArrayList<String>();
		uiAccessList.add("ui");
		uiAccessList.add("ui.home");
		uiAccessList.add("ui.home.dashboard");
		uiAccessList.add("ui.setup");
		uiAccessList.add("ui.setup.advanced");
		uiAccessList.add("ui.setup.externalProfile");

		NAVI_ACCESS_LIST = Collections.unmodifiableList(uiAccessList);
	}

	/**
	 * Entity names that get an "entity" access object in every new spoke domain, sixteen in all.
	 * Each receives a domainMatching data rule for the default group and a $ANY data rule for the
	 * admin group.
	 */
	private static final List<String> ENTITY_ACCESS_LIST = new ArrayList<String>();
	static {
		ENTITY_ACCESS_LIST.add("RecentAccess");
		ENTITY_ACCESS_LIST.add("Favorite");
		ENTITY_ACCESS_LIST.add("Notification");
		ENTITY_ACCESS_LIST.add("notificationProfile");
		ENTITY_ACCESS_LIST.add("user");
		ENTITY_ACCESS_LIST.add("codelist");
		ENTITY_ACCESS_LIST.add("custFieldDef");
		ENTITY_ACCESS_LIST.add("cpm");
		ENTITY_ACCESS_LIST.add("queryCountCache");
		ENTITY_ACCESS_LIST.add("validationProfile");
		ENTITY_ACCESS_LIST.add("selection");
		ENTITY_ACCESS_LIST.add("defaultProfile");
		ENTITY_ACCESS_LIST.add("formatProfile");
		ENTITY_ACCESS_LIST.add("dataInheritanceProfile");
		ENTITY_ACCESS_LIST.add("dataMappingRule");
		ENTITY_ACCESS_LIST.add("personalizeView");
	}

	/**
	 * One row of a condition matrix: an action or UI id together with the condition ids under
	 * which it is allowed and disallowed.
	 */
	static class ConditionInfo {

		/**
		 * Passed to the helper as the action or UI id of the rules it builds, such as "editDoc" or
		 * "ui".
		 */
		private final String infoId;
		/**
		 * Copied element by element from the constructor arrays. The getters hand out these lists
		 * themselves, so callers share them with the static matrix rows.
		 */
		private final List<String> allowedConditions;
		private final List<String> disallowedConditions;

		/**
		 * Both arrays must be non-null because the loops iterate them directly; an empty array, as
		 * in the loadDoc row, gives an empty list.
		 */
		ConditionInfo(String infoId, String[] allowedConditions,
				String[] disallowedConditions) {
			this.infoId = infoId;
			this.allowedConditions = new ArrayList<String>();
			this.disallowedConditions = new ArrayList<String>();
			for (String condition : allowedConditions) {
				this.allowedConditions.add(condition);
			}
			for (String condition : disallowedConditions) {
				this.disallowedConditions.add(condition);
			}
		}

		String getInfoId() {
			return this.infoId;
		}

		/**
		 * Returns the stored list, not a copy, so adding to it would change the row for every
		 * later setupNewDomain call.
		 */
		List<String> getAllowedConditions() {
			return this.allowedConditions;
		}

		List<String> getDisallowedConditions() {
			return this.disallowedConditions;
		}
	}

	/**
	 * The private constructor. Invoking the private constructor results in a
	 * compile error.
	 */
	private ExternalAccessModel() {
	}

	/**
	 * Set up a new domain for a spoke with its roles, groups, users and
	 * access rules.
	 *
	 * @param accessCategory
	 * @param externalParty
	 * @return newly created external domain
	 * @throws DataException
	 */
	public static ExternalAccessDomain setupNewDomain(String accessCategory,
			DynamicEntity externalParty) throws DataException {
		// Null only until the domain entity exists. Every later step adds to this wrapper, which
		// is saved as a whole near the end.
		ExternalAccessDomain externalAccessDomain = null;

		// Domain
		DynamicEntity spokeDomain = ExternalAccessDomainHelper.createDomain(
				accessCategory, externalParty);
		// The wrapper is created right after the domain entity because every collection below is
		// filled on it.
		externalAccessDomain = new ExternalAccessDomain(spokeDomain);

		// Creates two role and user-group pairs: "$DEFAULT_ROLE" with "$DEFAULT_GROUP", and
		// "ADMIN" with "ADMINISTRATORS". Roles take the domain entity, groups only its id. Later
		// rules point at these four objects, so they are built before any rule.
		DynamicEntity defaultRole = ExternalAccessDomainHelper.createRole(
				spokeDomain, "$DEFAULT_ROLE");
		DynamicEntity defaultUserGroup = ExternalAccessDomainHelper
				.createUserGroup(spokeDomain.getId(),
						"$DEFAULT_GROUP");
		DynamicEntity adminRole = ExternalAccessDomainHelper.createRole(
				spokeDomain, "ADMIN");
		DynamicEntity adminGroup = ExternalAccessDomainHelper.createUserGroup(
				spokeDomain.getId(), "ADMINISTRATORS");

		// add role
		externalAccessDomain.getRoles().add(defaultRole);
		externalAccessDomain.getRoles().add(adminRole);
		// add user group
		externalAccessDomain.getUserGroups().add(defaultUserGroup);
		externalAccessDomain.getUserGroups().add(adminGroup);

		// Admin User
		@SuppressWarnings("unchecked")
		List<DynamicEntity> users = ExternalAccessDomainHelper.setupUsers(
				spokeDomain, externalParty, adminGroup, adminRole);
		// Users are built from the external party with the admin group and admin role, and the
		// returned list is stored on the wrapper through setUsers.
		externalAccessDomain.setUsers(users);

		// UserACS Rule
		DynamicEntity userAcsRule = ExternalAccessDomainHelper
				.createUserAcsRule(spokeDomain);
		// Creates one user ACS rule for the new domain and keeps it on the wrapper so it is saved
		// with everything else.
		externalAccessDomain.setUserAcsRule(userAcsRule);

		// Condition - Shared
		Map<String, DynamicEntity> conditionMap = new HashMap<String, DynamicEntity>();
		// Creates one condition entity per CONDITION_MAP entry. The local conditionMap keeps them
		// by id so every rule below reuses the same entity rather than a duplicate. HashMap key
		// order is unspecified, so the creation order is not fixed.
		for (String conditionId : CONDITION_MAP.keySet()) {
			DynamicEntity condition = ExternalAccessDomainHelper
					.createCondition(spokeDomain, conditionId,
							CONDITION_MAP.get(conditionId));
			externalAccessDomain.getConditions().add(condition);
			conditionMap.put(conditionId, condition);
		}
		// Fetches the two shared conditions used by the navigation rules and by the entity data
		// rules.
		DynamicEntity anyCondition = conditionMap.get("$ANY");
		DynamicEntity domainMatching = conditionMap.get(CONDITION_DOMAIN_MATCHING);

		// Acs Obj Condition - Navi
		DynamicEntity navi = ExternalAccessDomainHelper.createAccessObject(
				spokeDomain, "system",
				"navi");
		// A single "system"/"navi" access object, with the $ANY condition attached, carries all
		// navigation UI rules.
		externalAccessDomain.getAccessObjects().add(navi);
		ExternalAccessDomainHelper.newAcsObjConditionToAccessObject(navi,
				anyCondition);
		// Rule - Navi
		ExternalAccessDomainHelper.newUIRuleToAccessObject(navi, defaultRole,
				anyCondition, NAVI_ACCESS_LIST.get(0));
		// The admin role gets all six ids, including "ui" again after the default-role rule above,
		// so navi ends up with seven UI rules.
		for (String uiId : NAVI_ACCESS_LIST) {
			ExternalAccessDomainHelper.newUIRuleToAccessObject(navi, adminRole,
					anyCondition, uiId);
		}

		// Entity Objects:
		for (String entity : ENTITY_ACCESS_LIST) {
			// For each of the sixteen support entities, creates an access object and adds it to
			// the wrapper.
			DynamicEntity aclObj = ExternalAccessDomainHelper
					.createAccessObject(spokeDomain,
							"entity", entity);
			externalAccessDomain.getAccessObjects().add(aclObj);
			ExternalAccessDomainHelper.newDataRuleToAccessObject(aclObj,
					defaultUserGroup, domainMatching);
			// Admin access uses $ANY while default-group access is limited by domainMatching.
			ExternalAccessDomainHelper.newDataRuleToAccessObject(aclObj,
					adminGroup, anyCondition);
		}
		// Master and UI
		for (String entity : MasterProfileModel.MASTER_PROFILE_TYPE_MAPPER
				.keySet()) {
			// Entity
			DynamicEntity aclObj = ExternalAccessDomainHelper
					.createAccessObject(spokeDomain,
							"entity", entity);
			// Each master profile type key from MasterProfileModel gets two access objects. The
			// "entity" object gets the same two data rules as the support entities. The "form"
			// object carries the UI rules and the action rules.
			externalAccessDomain.getAccessObjects().add(aclObj);
			ExternalAccessDomainHelper.newDataRuleToAccessObject(aclObj,
					defaultUserGroup, domainMatching);
			ExternalAccessDomainHelper.newDataRuleToAccessObject(aclObj,
					adminGroup, anyCondition);
			// UI
			DynamicEntity formAclObj = ExternalAccessDomainHelper
					.createAccessObject(spokeDomain,
							"form", entity);
			// With the single "ui" row, each form object gets twelve UI rules: two editable
			// conditions and four readonly ones, each added for both roles.
			externalAccessDomain.getAccessObjects().add(formAclObj);
			// UI Rule
			for (ConditionInfo uiCondition : MASTER_UI_CONDITION_MATRIX) {
				// conditionMap.get returns the shared condition entity for each id listed in the
				// row.
				for (String editableCondition : uiCondition
						.getAllowedConditions()) {
					ExternalAccessDomainHelper.newUIRuleToAccessObject(
							formAclObj, defaultRole,
							conditionMap.get(editableCondition),
							uiCondition.getInfoId(),
							AccessRight.UI_EDITABLE.getLevel());
					ExternalAccessDomainHelper.newUIRuleToAccessObject(
							formAclObj, adminRole,
							conditionMap.get(editableCondition),
							uiCondition.getInfoId(),
							AccessRight.UI_EDITABLE.getLevel());
				}
				for (String readonlyCondition : uiCondition
						.getDisallowedConditions()) {
					ExternalAccessDomainHelper.newUIRuleToAccessObject(
							formAclObj, defaultRole,
							conditionMap.get(readonlyCondition),
							uiCondition.getInfoId(),
							AccessRight.UI_READONLY.getLevel());
					ExternalAccessDomainHelper.newUIRuleToAccessObject(
							formAclObj, adminRole,
							conditionMap.get(readonlyCondition),
							uiCondition.getInfoId(),
							AccessRight.UI_READONLY.getLevel());
				}
			}

			// New actions
			for (ConditionInfo actionCondition : MASTER_ACTION_CONDITION_MATRIX) {
				// action to action obj
				ExternalAccessDomainHelper.newActionsToAccessObject(formAclObj,
						actionCondition.getInfoId());
				// rule actions
				externalAccessDomain.getRuleActions().addAll(
						ExternalAccessDomainHelper.newRuleActions(formAclObj,
								actionCondition.getInfoId(),
								defaultRole,
								actionCondition.getAllowedConditions(),
								actionCondition.getDisallowedConditions(),
								conditionMap));
				// For each of the seven action rows, the action is first registered on the form
				// object. Rule actions are then built for the default role and the admin role from
				// the same allowed and disallowed lists and collected on the wrapper, so they are
				// saved with it.
				externalAccessDomain.getRuleActions().addAll(
						ExternalAccessDomainHelper.newRuleActions(formAclObj,
								actionCondition.getInfoId(), adminRole,
								actionCondition.getAllowedConditions(),
								actionCondition.getDisallowedConditions(),
								conditionMap));
			}
		}

		// Each configured category adds a domain group, a role and a user group named after it;
		// "vendors,customers" would add two of each.
		List<String> externalCategories = ExternalAccessModel
				.getExternalCategories();
		for (String externalCategory : externalCategories) {
			DynamicEntity spokeDomainGroup = ExternalAccessDomainHelper
					.createDomainGroup(spokeDomain, externalCategory);
			DynamicEntity spokeUsersRole = ExternalAccessDomainHelper
					.createRole(spokeDomain, externalCategory);
			DynamicEntity spokeUsersGroup = ExternalAccessDomainHelper
					.createUserGroup(spokeDomain.getId(), externalCategory);
			externalAccessDomain.getDomainGroups().add(spokeDomainGroup);
			externalAccessDomain.getRoles().add(spokeUsersRole);
			externalAccessDomain.getUserGroups().add(spokeUsersGroup);
		}
		// save external domain
		ExternalAccessDomainHelper
				.saveExternalAccessDomain(externalAccessDomain);
		// clone codelist
		ExternalAccessDomainHelper.cloneCodelist(externalParty.getDomainId(),
				spokeDomain.getId());

		// Returned only after saveExternalAccessDomain and cloneCodelist have run. cloneCodelist
		// receives the party's own domain id first and the new spoke id second.
		return externalAccessDomain;
	}

	/**
	 * Add domain into group.
	 *
	 * @param domain
	 * @param domainGroup
	 * @throws DataException
	 */
	public static void addDomainToGroup(DynamicEntity domain,
			DynamicEntity domainGroup) throws DataException {
		// The member row links the group id to the member domain id. isExternalDomain later treats
		// any domain named in such a row as external.
		DynamicEntity domainGroupMember = DynamicEntityModel
				.createDynamicEntity("DomainGroupMember");
		domainGroupMember.put("domainGroupId", domainGroup.getId());
		domainGroupMember.put("memberDomain", domain.getId());

		// getDefaultEntityCollection returns the group's member collection, or installs a new
		// empty list first, so the add always lands on a collection held by the group. Saving the
		// group is the only save in this method.
		getDefaultEntityCollection(domainGroup, "domainGroupMember").add(
				domainGroupMember);
		DynamicEntityModel.saveEntity(domainGroup);

		LOGGER.debug("Added domain: " + domain.getId() + " to domain group: "
				+ domainGroup.get("name"));

	}

	/**
	 * Register relationship between hub domain and spoke domain.
	 *
	 * Create a worker group in the spoke domain and add the spoke domain users to it.
	 *
	 * @param hubDomainUUID
	 * @param spokeDomainUUID
	 * @param spokeParty
	 * @throws DataException
	 */
	@SuppressWarnings("unchecked")
	public static void registerPartyDomainRelationship(String hubDomainUUID,
			String spokeDomainUUID, DynamicEntity spokeParty)
			throws DataException {
		// Create worker group and register spoke users
		Criterion c = new Criterion("User");
		// Every user of the spoke domain, with no further filter, is loaded and later added to the
		// worker group.
		c.addRestriction(Restriction.eq("domainId", spokeDomainUUID));
		List<DynamicEntity> spokeDomainUsers = DynamicEntityModel
				.findEntities(c, false);

		// The group lives in the spoke domain but is named from the party's domainId; a party with
		// domainId "H1" gives "H1_WORKER".
		DynamicEntity workerGroup = ExternalAccessDomainHelper
				.createUserGroup(spokeDomainUUID, spokeParty.getDomainId() + "_WORKER");
		ExternalAccessDomainHelper.addUsersToGroup(spokeDomainUsers, workerGroup);
		// The group is saved first, and then each user's groupMembers collection is saved on its
		// own.
		DynamicEntityModel.saveEntity(workerGroup);

		for (DynamicEntity spokeDomainUser : spokeDomainUsers) {
			ExternalAccessDomainHelper.saveEntities(spokeDomainUser.getEntityCollection("groupMembers"));
		}

		// The mapping ties the party id and entity name to the spoke and hub ids.
		// getSpokeDomainIds, getMasterExternalDomainId and getExternalDomainMasterType all query
		// these rows.
		DynamicEntity domainMasterMapping = DynamicEntityModel
				.createDynamicEntity("DomainMasterMapping");
		domainMasterMapping.put("externalPartyId", spokeParty.getId());
		domainMasterMapping.put("externalPartyType",
				spokeParty.getEntityName());
		domainMasterMapping.put("externalDomainId", spokeDomainUUID);
		domainMasterMapping.put("ownerDomainId", hubDomainUUID);

		DynamicEntityModel.saveEntity(domainMasterMapping);

		LOGGER.debug("Register external domain: " + spokeDomainUUID
				+ " to hub domain: " + hubDomainUUID);
	}

	/**
	 * Send notification about the result of an external access request to
	 * the requester.
	 *
	 * @param hubDomainUUID
	 *            The domain ID of the hub.
	 * @param externalAccessRequest
	 *            A external access request record. Only approved or rejected
	 *            requests have a notification profile.
	 * @throws DataException
	 */
	public static void sendRequestResultNotification(String hubDomainUUID,
			DynamicEntity externalAccessRequest) throws DataException {

		// The only parameter is toEmail, taken from the request's requesterReference field.
		Map<String, Object> params = new HashMap<String, Object>();
		// A status other than "approved" or "rejected" leaves the name null. The lookup then runs
		// with that null name, and a null result raises the exception below.
		String profileName = ExternalAccessModel
				.resolveProfileName(externalAccessRequest);
		DynamicEntity profile = getNotificationProfile(profileName);

		if (profile == null) {
			throw new DataException(null,
					"Cannot found notification profile: " + profileName);
		}

		String toEmail = externalAccessRequest
				.getString("requesterReference");

		params.put("toEmail", toEmail);

		// The request itself is passed as the referenced document of the notification.
		NotificationModel.sendNotification(profile.getId(),
				externalAccessRequest, params);

		LOGGER.debug("Send account notification to "
				+ "ADMINISTRATORS" + " group user of "
				+ hubDomainUUID + ". " + "Profile: "
				+ profile.getString("profileName") + "; " + "refDoc: "
				+ externalAccessRequest + "; " + "params: " + params);
	}

	/**
	 * Send account activation and password notifications to newly created users.
	 *
	 * @param externalAccessRequest
	 *            A external access request record.
	 * @param users
	 *            User records.
	 * @throws DataException
	 */
	public static void sendMasterAccountNotification(
			DynamicEntity externalAccessRequest, List<DynamicEntity> users)
			throws DataException {

		// Both profiles are fetched before the loop, so a missing one stops the method before any
		// user is notified.
		DynamicEntity accountActivationProfile = getNotificationProfile(
				MASTER_ACCOUNT_NOTIFCATION_ACTIVATION_PROFILE);
		DynamicEntity accountPasswordProfile = getNotificationProfile(
				MASTER_ACCOUNT_NOTIFCATION_PASSWORD_PROFILE);

		if (accountActivationProfile == null || accountPasswordProfile == null) {
			throw new DataException(null,
					"Cannot found master account notification profile.");
		}

		// Built once and shared. Each send copies it into its own map before adding per-user
		// entries.
		Map<String, Object> params = setupNotificationParamsForExternalAccessRequest(externalAccessRequest);

		// For each user, the activation notice goes out before the password notice. An exception
		// on one user ends the loop, so earlier users have already been notified.
		for (DynamicEntity user : users) {
			// Account Activation Notification
			sendAccountAcitvationNotification(accountActivationProfile,
					params, user);

			// Account Password Notification
			sendAccountPasswordNotification(accountPasswordProfile, params,
					user);
		}
	}

	/**
	 * Collects the values shared by every user: the login URL, the spoke id as "domainId", and the
	 * hub id taken from the request's ownerDomainId.
	 */
	private static Map<String, Object> setupNotificationParamsForExternalAccessRequest(
			DynamicEntity externalAccessRequest) {

		Map<String, Object> params = new HashMap<String, Object>();

		String hubDomainId = externalAccessRequest
				.getString("ownerDomainId");
		String externalDomainId = externalAccessRequest
				.getString("externalDomainId");
		String serverUrl = UrlUtil.getServerUrl() + LOGIN_JSP;

		params.put(PARAMS_NAME_URL, serverUrl);
		params.put("domainId", externalDomainId);
		params.put("hubDomainId", hubDomainId);

		return params;
	}

	/**
	 * The copy keeps this user's recipient list and password out of the shared map, where they
	 * would otherwise carry over to the next user.
	 */
	private static void sendAccountPasswordNotification(
			DynamicEntity accountPasswordProfile, Map<String, Object> params,
			DynamicEntity user) throws DataException {
		Map<String, Object> notificationParams = new HashMap<String, Object>();
		notificationParams.putAll(params);
		List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
		userList.add(user);
		notificationParams.put("userRecipients", userList);
		// The password comes from the helper, keyed by the user's loginId, not from a field of the
		// user record.
		notificationParams.put("password", ExternalAccessDomainHelper
				.getDefaultPassword(user.getString("loginId")));
		NotificationModel.sendNotification(accountPasswordProfile.getId(),
				user, notificationParams);
	}

	/**
	 * Works like the password send but without a password entry; the user is both the only
	 * recipient and the referenced document.
	 */
	private static void sendAccountAcitvationNotification(
			DynamicEntity accountActivationProfile,
			Map<String, Object> params, DynamicEntity user)
			throws DataException {

		Map<String, Object> notificationParams = new HashMap<String, Object>();
		notificationParams.putAll(params);
		List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
		userList.add(user);
		notificationParams.put("userRecipients", userList);
		NotificationModel.sendNotification(accountActivationProfile.getId(),
				user, notificationParams);
	}

	/**
	 * Get external domain using the master record.
	 *
	 * @param accessCategory
	 * @param externalParty
	 *            a master record
	 * @return an external domain
	 * @throws DataException
	 */
	@Deprecated
	public static DynamicEntity getExternalDomain(String accessCategory,
			DynamicEntity externalParty) throws DataException {
		// Both overloads turn the master record into a domain entity and look up the stored Domain
		// by that entity's id. This overload does the same as the one-argument version.
		DynamicEntity checkDomain = ExternalAccessDomainHelper
				.transformMasterToDomain(externalParty);

		return DynamicEntityModel.findUniqueEntityBy("Domain", "id",
				checkDomain.getId(), false);
	}

	/**
	 * Get external domain using the master record.
	 *
	 * @param externalParty
	 *            a master record
	 * @return an external domain
	 * @throws DataException
	 */
	public static DynamicEntity getExternalDomain(DynamicEntity externalParty)
			throws DataException {
		DynamicEntity checkDomain = ExternalAccessDomainHelper
				.transformMasterToDomain(externalParty);

		return DynamicEntityModel.findUniqueEntityBy("Domain", "id",
				checkDomain.getId(), false);
	}

	/**
	 * Resolve a party entity name based on an access category.
	 *
	 * @param category
	 *            a category for an external domain
	 * @return the party (master) entity name of the category
	 * @throws DataException
	 *             when a category is invalid
	 */
	public static String resolveToPartyEntityName(final String category)
			throws DataException {
		// Accepts only categories in the configured list, using an exact contains match.
		List<String> externalCategories = getExternalCategories();
		if (!externalCategories.contains(category)) {
			throw new DataException(null, "Invalid category: " + category);
		}
		// Cuts at the last 's' and capitalizes the rest, so "customers" becomes "Customer".
		return StringUtils.capitalize(category.substring(0,
				category.lastIndexOf('s')));
	}

	/**
	 * Resolve an access category based on a party entity name.
	 *
	 * @param entityName
	 *            the party (master) entity name of the category
	 * @return a category for an external domain
	 */
	public static String resolveToAccessCategory(final String entityName) {
		// Lowercases the whole name and appends 's': "Customer" gives "customers", and
		// "PurchaseParty" gives "purchasepartys".
		return StringUtils.lowerCase(entityName) + 's';
	}

	/**
	 * Copy master record of one domain to a spoke domain.
	 *
	 * @param masterRecord
	 * @param spokeDomainId
	 * @return cloned master record of spoke domain
	 * @throws DataException
	 */
	public static DynamicEntity copyMasterRecordForExternalDomain(
			DynamicEntity masterRecord, String spokeDomainId)
			throws DataException {
		DynamicEntity copy;
		try {
			// Delivery errors are rethrown as DataException with the original exception as the
			// cause.
			copy = DeliveryModel.copyDocToRecipient(masterRecord,
					spokeDomainId, null);
		} catch (DeliveryException e) {
			throw new DataException(null, e);
		}

		Map<String, Object> syncParams = new HashMap<String, Object>();
		syncParams.put("$docHeader", 0);
		DynamicEntity syncDoc = SynchronizationModel.synchronizeDocument(copy,
				spokeDomainId, syncParams);

		// The fields are set on the synchronized object and are not saved here. Draft is the
		// editing status the action matrix needs for editDoc and saveDoc.
		syncDoc.put("docStatus", "active");
		syncDoc.put("editingStatus", "draft");
		syncDoc.put("profileType", 1L);

		return syncDoc;
	}

	/**
	 * Get distinct external domain ids for external domain masters.
	 *
	 * @param externalPartyIds
	 * @param ownerDomainId
	 * @return external domain ids for external domain masters
	 * @throws DataException
	 */
	public static List<String> getMasterExternalDomainId(
			List<String> externalPartyIds, String ownerDomainId)
			throws DataException {
		// A set removes repeated spoke ids when several parties or mappings share one; the order
		// of the result is unspecified.
		Set<String> externalDomainIds = new HashSet<String>();
		Criterion criterion = new Criterion("DomainMasterMapping");
		criterion.addRestriction(Restriction.in("externalPartyId",
				externalPartyIds.toArray()));
		criterion.addRestriction(Restriction.eq("ownerDomainId", ownerDomainId));
		List<DynamicEntity> domainMasterMappings = DynamicEntityModel
				.findEntities(criterion, false);
		// An empty or null query result simply leaves the set empty, so the method returns an
		// empty list.
		if (CollectionUtils.isNotEmpty(domainMasterMappings)) {
			for (DynamicEntity domainMasterMapping : domainMasterMappings) {
				externalDomainIds.add(domainMasterMapping
						.getString("externalDomainId"));
			}
		}
		return new ArrayList<String>(externalDomainIds);
	}

	/**
	 * Get spokes' domain ids that associate with an owner domain id.
	 *
	 * @param ownerDomainId
	 * @return spokes' domain ids that associate with the owner domain id
	 * @throws DataException
	 */
	public static List<String> getSpokeDomainIds(String ownerDomainId)
			throws DataException {
		// Unlike getMasterExternalDomainId, this keeps duplicate ids and keeps query order.
		List<String> domainMemberIds = new ArrayList<String>();
		Criterion c = new Criterion("DomainMasterMapping");
		c.addRestriction(Restriction.eq("ownerDomainId", ownerDomainId));
		List<DynamicEntity> domainMasterMappings = DynamicEntityModel
				.findEntities(c, false);
		for (DynamicEntity domainMasterMapping : domainMasterMappings) {
			domainMemberIds.add(domainMasterMapping
					.getString("externalDomainId"));
		}
		return domainMemberIds;
	}

	/**
	 * Returns the field's collection. When it is null or empty, a new ArrayList is stored under
	 * the same field first, so later adds reach the entity.
	 */
	private static Collection<DynamicEntity> getDefaultEntityCollection(
			DynamicEntity entity, String fieldId) {
		Collection<DynamicEntity> entities = entity.getEntityCollection(fieldId);
		if (CollectionUtils.isEmpty(entities)) {
			entities = new ArrayList<DynamicEntity>();
			entity.put(fieldId, entities);
		}

		return entities;
	}


	/**
	 * Splits the configured value on commas. Commons-lang split drops empty tokens, so
	 * "vendors,,customers" gives two categories. Arrays.asList returns a fixed-size list, so
	 * callers only read it.
	 */
	private static List<String> getExternalCategories() {
		String externalCategoryValue = SystemConfigManager.getInstance()
				.getConfigValue(ExternalAccessModel.SYSTEM_EXTERNAL_CATEGORY,
						"/");
		return Arrays.asList(StringUtils.split(externalCategoryValue, ","));
	}

	/**
	 * Maps the request status to a profile name. Only "approved" and "rejected" yield one;
	 * StringUtils.equals lets a null status fall through to a null name.
	 */
	private static String resolveProfileName(
			DynamicEntity externalAccessRequest) {
		String profileName = null;
		// The cast expects the status field to hold a String.
		String requestStatus = (String) externalAccessRequest.get("status");
		if (StringUtils.equals(requestStatus, "approved")) {
			profileName = APPROVE_NOTIFICATION_PROFILE;
		} else if (StringUtils.equals(requestStatus, "rejected")) {
			profileName = REJECT_NOTIFIACTION_PROFILE;
		}
		return profileName;
	}

	private static DynamicEntity getNotificationProfile(String profileName)
			throws DataException {
		// Looks up the profile in domain "/" by exact name, expecting at most one match. Callers
		// treat a null result as a missing profile.
		Criterion criterion = new Criterion("NotificationProfile");
		criterion.addRestriction(Restriction.eq("domainId", "/"));
		criterion.addRestriction(Restriction.eq("profileName", profileName));
		return DynamicEntityModel.findUniqueBy(criterion, false);
	}

	/**
	 * Check if the domain id belongs to an external domain.
	 *
	 * @param domainId
	 * @return if a domain id is an external domain id
	 * @throws ActionException
	 */
	public static boolean isExternalDomain(String domainId)
			throws ActionException {
		try {
			boolean result = false;
			// A domain counts as external when at least one DomainGroupMember row names it as
			// memberDomain; addDomainToGroup creates such rows.
			final Criterion criterion = new Criterion("DomainGroupMember");
			criterion.addRestriction(Restriction.eq("memberDomain", domainId));
			List<DynamicEntity> members = DynamicEntityModel.findEntities(
					criterion, false);
			if (CollectionUtils.isNotEmpty(members)) {
				result = true;
			}
			return result;
		} catch (final DataException e) {
			// Lookup failures become an ActionException with code "015020" and the domain id in
			// the message.
			throw new ActionException("015020",
					"Can't retrieve DomainGroupMember with domain id: "
							+ domainId, e);
		}
	}

	/**
	 * Check if the master record has external access enabled
	 * ("is" + entity name + "Access" flag, true by default).
	 * @param master
	 * @return whether external access is adopted
	 */
	public static boolean isAdoptedExternalAccess(
			DynamicEntity master) {
		// The flag name is built from the entity name: entity "Vendor" reads field
		// "isVendorAccess", with Boolean.TRUE passed as the default.
		String externalAccessFlagName = "is" + master.getEntityName()
				+ "Access";
		return master.getBoolean(externalAccessFlagName, Boolean.TRUE);
	}
	
	/**
	 * Returns the externalPartyType of the mapping between the given spoke and owner domain, that
	 * is the party entity name written by registerPartyDomainRelationship. Returns null when no
	 * mapping is found or the mapping is empty.
	 */
	public static String getExternalDomainMasterType(String externalDomainId, String ownerDomain) throws DataException {
		final Criterion criterion = new Criterion("DomainMasterMapping");
		criterion.addRestriction(Restriction.eq("externalDomainId", externalDomainId));
		criterion.addRestriction(Restriction.eq("ownerDomainId", ownerDomain));
		
		DynamicEntity domainMasterMapping = DynamicEntityModel.findUniqueBy(criterion, false);
		String externalDomainMasterType = null;
		if (domainMasterMapping != null && !domainMasterMapping.isEmpty()) {
			externalDomainMasterType = domainMasterMapping.getString("externalPartyType");
		}
		
		return externalDomainMasterType;
		
	}
}
