package com.core.cbx.data.history.service;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import java.util.Collection;

public class HistoryGenerateManager {

	public static Collection<DynamicEntity> generateRevisionHistory(DynamicEntity arg0, long arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}
}
