package com.core.cbx.common.util;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.generator.Generator;

import java.util.UUID;

/**
 * Ids for new records: 32 hex digits. As a field generator it gives a new id for an empty field.
 */
public class UUIDGenerator implements Generator {

	public UUIDGenerator(String[] args) {
	}

	public static String getUUID() {
		// With the dashes removed, the 36 characters of a UUID become 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public void setParameters(DynamicEntity entity) {
	}

	public Object getValue() {
		return getUUID();
	}
}
