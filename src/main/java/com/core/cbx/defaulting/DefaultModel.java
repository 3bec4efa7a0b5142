package com.core.cbx.defaulting;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;

/**
 * Default values of new entities: the domain of the main entity, or of the current user for a
 * main entity.
 */
public class DefaultModel {

	public static void applyDefault(DynamicEntity entity, DynamicEntity parentEntity, DynamicEntity mainEntity,
			String sectionId) {
		// Reference comparison: a child takes the main entity's domains, while the main entity
		// itself, or an entity with no main, takes the current user's. Existing values are
		// overwritten.
		if (mainEntity != entity && mainEntity != null) {
			entity.put("domainId", mainEntity.getDomainId());
			entity.put("hubDomainId", mainEntity.getHubDomainId());
		} else {
			entity.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
			entity.put("hubDomainId", AuthenticationUtil.getUserWorkingDomainId());
		}
	}
}
