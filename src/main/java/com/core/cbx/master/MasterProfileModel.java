package com.core.cbx.master;

import java.util.HashMap;
import java.util.Map;

/**
 * Master records that external parties keep in their own domains.
 */
public class MasterProfileModel {

	/** Master entity name to its profile type. */
	public static final Map<String, String> MASTER_PROFILE_TYPE_MAPPER = new HashMap<String, String>();
	static {
		// An entity name absent from this mutable shared map has no profile type; get gives null.
		MASTER_PROFILE_TYPE_MAPPER.put("Vendor", "vendor");
	}
}
