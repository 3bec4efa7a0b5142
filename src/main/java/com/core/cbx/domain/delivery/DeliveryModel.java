/*
 * Copies a document for another domain. The copy comes from DynamicEntityModel.copyForDelivery,
 * and then it and every entity nested in its collection values are given the recipient's domain
 * id. A DataException is rethrown as a DeliveryException with the same error id.
 */
package com.core.cbx.domain.delivery;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.domain.delivery.exception.DeliveryException;

import java.util.Collection;
import java.util.Map;

/**
 * Delivery of documents to other domains.
 */
public class DeliveryModel {

	/**
	 * @return a new, unsaved copy of the document and its children in the recipient's domain
	 */
	public static DynamicEntity copyDocToRecipient(DynamicEntity doc, String recipientDomainId,
			Map<String, Object> params) throws DeliveryException {
		try {
			DynamicEntity copy = DynamicEntityModel.copyForDelivery(doc, null);
			moveToDomain(copy, recipientDomainId);
			return copy;
		} catch (DataException e) {
			throw new DeliveryException(e.getId(), "Failed to copy " + doc.getEntityName() + " " + doc.getId()
					+ " to " + recipientDomainId, e);
		}
	}

	private static void moveToDomain(DynamicEntity entity, String domainId) {
		entity.setDomainId(domainId);
		// Walks every value of the map. Each element of a collection value is cast to
		// DynamicEntity, so a collection of anything else fails with ClassCastException. Recursion
		// reaches nesting of any depth.
		for (Object value : entity.values()) {
			if (value instanceof Collection) {
				for (Object child : (Collection<?>) value) {
					moveToDomain((DynamicEntity) child, domainId);
				}
			}
		}
	}
}
