/*
 * Wraps a User entity and a system flag; the getters read the id, loginId, userName, locale and
 * domain id from that entity.
 */
package com.core.cbx.security.user;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * The logged-in user: a User entity, or the built-in system user.
 */
public class CntUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DynamicEntity userEntity;
	private final boolean systemUser;

	public CntUser(DynamicEntity userEntity, boolean systemUser) {
		this.userEntity = userEntity;
		this.systemUser = systemUser;
	}

	public DynamicEntity getUserEntity() {
		return userEntity;
	}

	public boolean isSystemUser() {
		return systemUser;
	}

	public String getId() {
		return userEntity.getId();
	}

	public String getUsername() {
		return userEntity.getString("loginId");
	}

	public String getDisplayUsername() {
		// A null or empty userName falls back to the login id.
		return StringUtils.defaultIfEmpty(userEntity.getString("userName"), getUsername());
	}

	public String getDomainId() {
		return userEntity.getDomainId();
	}

	public Locale getCurrentLocale() {
		String locale = userEntity.getString("locale");
		// An empty locale gives English; otherwise the text is used as the language, so "fr" gives
		// Locale("fr") with no country.
		return StringUtils.isEmpty(locale) ? Locale.ENGLISH : new Locale(locale);
	}
}
