package com.core.cbx.common.util;

import java.util.UUID;

/**
 * Ids for new records: 32 hex digits.
 */
public class UUIDGenerator {

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
