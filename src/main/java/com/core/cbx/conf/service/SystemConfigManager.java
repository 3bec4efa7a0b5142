package com.core.cbx.conf.service;

import com.core.cbx.data.exception.DataException;

public class SystemConfigManager {

	public static SystemConfigManager getInstance() {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public String getConfigValue(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public String getConfigValue(String arg0, String arg1) {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}
