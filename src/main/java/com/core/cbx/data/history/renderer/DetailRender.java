package com.core.cbx.data.history.renderer;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.builder.HistoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The default detail renderer: writes the raw values before and after the change as text. An
 * entity shows as its name or refNo (or the field named by the parameter labelField), a selection
 * as its selected entities joined by ", ".
 */
public class DetailRender implements Renderer {

	private String labelField;

	public void renderer(DynamicEntity docHistory, Map<String, Object> context) throws DataException {
		docHistory.put(HistoryBuilder.FIELD_VALUE_BEFORE, toText(docHistory.get(HistoryBuilder.ATTR_RAW_VALUE_BEFORE)));
		docHistory.put(HistoryBuilder.FIELD_VALUE_AFTER, toText(docHistory.get(HistoryBuilder.ATTR_RAW_VALUE_AFTER)));
	}

	public void setParams(Map<String, String> params) throws DataException {
		// A missing parameter leaves null, which falls back to name, then refNo.
		labelField = params.get("labelField");
	}

	@SuppressWarnings("unchecked")
	private String toText(Object value) {
		if (value instanceof Collection) {
			List<String> texts = new ArrayList<String>();
			for (DynamicEntity e : (Collection<DynamicEntity>) value) {
				// Deleted entries are left out; every element must be a DynamicEntity.
				if (!e.isDeletedEntity()) {
					texts.add(toText(e));
				}
			}
			return StringUtils.join(texts, ", ");
		}
		if (value instanceof DynamicEntity) {
			DynamicEntity e = (DynamicEntity) value;
			if ("SelectionField".equals(e.getEntityName())) {
				// A selection shows as the entity it refers to; no ref gives null.
				return toText(e.get("ref"));
			}
			// labelField replaces name and refNo rather than being tried first; if it is empty the
			// entity shows its id.
			String[] fields = labelField != null ? new String[] {labelField} : new String[] {"name", "refNo"};
			for (String field : fields) {
				if (StringUtils.isNotEmpty(e.getString(field))) {
					return e.getString(field);
				}
			}
			return e.getId();
		}
		return value == null ? null : value.toString();
	}
}
