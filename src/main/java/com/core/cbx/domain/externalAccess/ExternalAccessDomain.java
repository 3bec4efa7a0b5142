/*
 * A mutable holder gathering the unsaved records of one spoke domain. The lists are created empty
 * and handed out live, so callers fill them in place through the getters. Only the users list and
 * the access rule can be replaced.
 */
package com.core.cbx.domain.externalAccess;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A spoke domain being set up for an external party, with the records it is made of; they are
 * saved together by ExternalAccessDomainHelper.saveExternalAccessDomain.
 */
public class ExternalAccessDomain {

	private final DynamicEntity domain;
	private final List<DynamicEntity> roles = new ArrayList<DynamicEntity>();
	private final List<DynamicEntity> userGroups = new ArrayList<DynamicEntity>();
	private final List<DynamicEntity> conditions = new ArrayList<DynamicEntity>();
	private final List<DynamicEntity> accessObjects = new ArrayList<DynamicEntity>();
	private final List<DynamicEntity> ruleActions = new ArrayList<DynamicEntity>();
	private final List<DynamicEntity> domainGroups = new ArrayList<DynamicEntity>();
	/**
	 * Not final: setUsers replaces the list, so a reference taken earlier from getUsers may no
	 * longer be the list that gets saved.
	 */
	private List<DynamicEntity> users = new ArrayList<DynamicEntity>();
	/**
	 * Null until set; saveExternalAccessDomain saves it along with the lists.
	 */
	private DynamicEntity userAcsRule;

	public ExternalAccessDomain(DynamicEntity domain) {
		this.domain = domain;
	}

	public DynamicEntity getDomain() {
		return domain;
	}

	public List<DynamicEntity> getAccessObjects() {
		return accessObjects;
	}

	public List<DynamicEntity> getConditions() {
		return conditions;
	}

	public List<DynamicEntity> getDomainGroups() {
		return domainGroups;
	}

	public List<DynamicEntity> getRoles() {
		return roles;
	}

	public List<DynamicEntity> getRuleActions() {
		return ruleActions;
	}

	public List<DynamicEntity> getUserGroups() {
		return userGroups;
	}

	public List<DynamicEntity> getUsers() {
		return users;
	}

	public void setUsers(List<DynamicEntity> users) {
		this.users = users;
	}

	public DynamicEntity getUserAcsRule() {
		return userAcsRule;
	}

	public void setUserAcsRule(DynamicEntity userAcsRule) {
		this.userAcsRule = userAcsRule;
	}
}
