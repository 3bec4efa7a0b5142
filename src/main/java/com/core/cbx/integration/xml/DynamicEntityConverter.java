package com.core.cbx.integration.xml;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.EntityFieldProxy;

import java.util.Collection;

/**
 * The entity XML for integration. The full form has an element for every defined field, empty
 * ones included; the light form leaves out empty fields and, below the root entity, references
 * that are not loaded yet.
 */
public class DynamicEntityConverter extends com.core.cbx.xstream.converters.DynamicEntityConverter {

	private final boolean fullXml;

	public DynamicEntityConverter(boolean fullXml) {
		this.fullXml = fullXml;
	}

	@Override
	protected boolean isWritten(DynamicEntity entity, String fieldId, Object value, boolean root) {
		// The full form writes every field, including nulls and references that are not loaded.
		if (fullXml) {
			return true;
		}
		// Unloaded references of the root entity are still written; only those below the root are
		// left out.
		if (!root && value instanceof EntityFieldProxy && !((EntityFieldProxy) value).isProxyInitialized()) {
			return false;
		}
		// Null, "" and empty collections count as empty. Zero and false are written.
		return value != null && !"".equals(value) && !(value instanceof Collection && ((Collection<?>) value).isEmpty());
	}
}
