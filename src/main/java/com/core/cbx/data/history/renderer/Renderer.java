/*
 * Contract of a history renderer: it takes parameters as a name-to-value map and fills fields of a
 * history record.
 */
package com.core.cbx.data.history.renderer;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import java.util.Map;

public interface Renderer {

	void renderer(DynamicEntity docHistory, Map<String,Object> context) throws DataException;

	void setParams(Map<String,String> params) throws DataException;
}
