package com.core.cbx.master;

import java.util.HashMap;
import java.util.Map;

public class MasterProfileModel {

	public static final Map<String, String> MASTER_PROFILE_TYPE_MAPPER = new HashMap<String, String>();
}
