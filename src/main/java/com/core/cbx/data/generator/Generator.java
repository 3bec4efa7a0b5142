package com.core.cbx.data.generator;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public interface Generator {

	Object getValue() throws DataException;

	void setParameters(DynamicEntity arg0) throws DataException;
}
