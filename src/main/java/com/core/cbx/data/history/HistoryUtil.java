package com.core.cbx.data.history;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import java.util.Collection;
import java.util.Map;

public class HistoryUtil {

	public static DynamicEntity findFieldPathEntity(String arg0, String arg1, String arg2) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static DynamicEntity getHistoryDef(DynamicEntity arg0, Map<String,Object> arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static DynamicEntity getHistoryDefItem(DynamicEntity arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static DynamicEntity getMatchInternalSeqNoEntity(Long arg0, Collection<DynamicEntity> arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static String appendBraces(String arg0) {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static String appendKeyFieldForAddOrDelete(String arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static String constructReferenceValue(DynamicEntity arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static String convertLabelToPath(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static boolean isSelectionFieldChanged(DynamicEntity arg0, DynamicEntity arg1, String arg2) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static boolean isValueChanged(Object arg0, Object arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static boolean needGenHistory(EntityDefinition arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}

	public static void assignInternalSeqNoAsId(Collection<DynamicEntity> arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}
}
