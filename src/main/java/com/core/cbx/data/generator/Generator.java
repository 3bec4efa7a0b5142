package com.core.cbx.data.generator;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Generates the value of a field, named in the field's definition as
 * <code>class("arg", ...)</code>; implementations have a public constructor taking String[].
 */
public interface Generator {

	void setParameters(DynamicEntity entity) throws DataException;

	/**
	 * The entity the value is for is passed through setParameters, not here.
	 */
	Object getValue() throws DataException;
}
