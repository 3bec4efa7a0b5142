package com.core.cbx.data.history.builder;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the history of a document against an earlier state of it: its changed fields, and the
 * children added to and deleted from its collections.
 */
public class DefaultHistoryBuilder extends HistoryBuilder {

	private final DynamicEntity fromEntity;
	private final long historyType;

	/**
	 * @param fromEntity the earlier state of the document
	 * @param historyType the type the history records get
	 */
	public DefaultHistoryBuilder(DynamicEntity fromEntity, long historyType) {
		this.fromEntity = fromEntity;
		this.historyType = historyType;
	}

	@Override
	protected Collection<DynamicEntity> buildHistory(DynamicEntity entity, Map<String, Object> context)
			throws DataException {
		// A fresh list per call, so one builder can produce several histories against the same
		// earlier state.
		List<DynamicEntity> histories = new ArrayList<DynamicEntity>();
		// Each state is passed twice: as the pair compared now and as the pair the comparison
		// starts from.
		buildHistoryRec(entity, entity, fromEntity, fromEntity, context, histories, historyType);
		return histories;
	}
}
