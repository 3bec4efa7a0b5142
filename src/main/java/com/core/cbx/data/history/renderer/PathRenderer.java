package com.core.cbx.data.history.renderer;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.HistoryUtil;
import com.core.cbx.data.history.builder.HistoryBuilder;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The default path renderer: the path of the history definition item's label key, followed by the
 * key of the child the record is about.
 */
public class PathRenderer implements Renderer {

	public void renderer(DynamicEntity docHistory, Map<String, Object> context) throws DataException {
		DynamicEntity htyDefItem = (DynamicEntity) context.get(HistoryBuilder.ATTR_HISTORY_DEF_ITEM);
		// The context must hold the definition item under ATTR_HISTORY_DEF_ITEM, or this fails.
		String path = HistoryUtil.convertLabelToPath(htyDefItem.getString("labelKey"));
		String key = docHistory.getString(HistoryBuilder.FIELD_REF_VALUE);
		// Label key "a/b" with key "3" gives "{a} > {b} [3]"; an empty key leaves the path alone.
		if (StringUtils.isNotEmpty(key)) {
			path = HistoryUtil.appendKeyFieldForAddOrDelete(path, key);
		}
		docHistory.put("path", path);
	}

	/**
	 * Takes no parameters.
	 */
	public void setParams(Map<String, String> params) throws DataException {
	}
}
