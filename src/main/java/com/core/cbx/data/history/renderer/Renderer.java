package com.core.cbx.data.history.renderer;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import java.util.Map;

public interface Renderer {

	void renderer(DynamicEntity arg0, Map<String,Object> arg1) throws DataException;

	void setParams(Map<String,String> arg0) throws DataException;
}
