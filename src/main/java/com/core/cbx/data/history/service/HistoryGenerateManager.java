package com.core.cbx.data.history.service;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.builder.DefaultHistoryBuilder;
import com.core.cbx.data.revision.DocRevisionModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Generates the history records of a document's changes.
 */
public class HistoryGenerateManager {

	/** The history type of revision history records. */
	private static final long HISTORY_TYPE_REVISION = 1L;

	private static final CNTLogger LOGGER = LogFactory.getLogger(HistoryGenerateManager.class);

	/**
	 * Compares the document with its stored revision fromRevision.
	 *
	 * @return the history entities to save; none for a first revision, which has no earlier one
	 */
	public static Collection<DynamicEntity> generateRevisionHistory(DynamicEntity entity, long fromRevision)
			throws DataException {
		// Revisions start at 1. Anything lower has nothing before it and gives an empty list, not
		// null.
		if (fromRevision < 1) {
			LOGGER.debug("No revision before the first of " + entity.getEntityName() + " " + entity.getId());
			return new ArrayList<DynamicEntity>();
		}
		DynamicEntity fromEntity = DocRevisionModel.loadEntityByRevision(entity.getEntityName(), entity.getId(),
				(int) fromRevision);
		// A revision that is not stored gives no history rather than an error.
		if (fromEntity == null) {
			LOGGER.debug("Revision " + fromRevision + " of " + entity.getEntityName() + " " + entity.getId()
					+ " is not stored");
			return new ArrayList<DynamicEntity>();
		}
		// A partial revision's children are those of the previous revision, so only its header is compared.
		if (!entity.isFullEntity()) {
			for (FieldDefinition fd : EntityDefModel.getChildrenFieldDefinitions(EntityDefManager.getEntityDefinition(
					entity.getEntityName(), entity.getEntityVersion()))) {
				fromEntity.remove(fd.getFieldId());
			}
		}
		// The comparison puts copies keyed by internalSeqNo in the collections, so it works on a copy.
		return new DefaultHistoryBuilder(fromEntity, HISTORY_TYPE_REVISION).getHistory(entity.clone(),
				new HashMap<String, Object>());
	}
}
