package com.core.cbx.data.history;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.builder.HistoryBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Helpers of the document history: the history definitions (a HistoryDef per entity name with
 * its HistoryDefItem per field: tracking level, label key and renderers), change detection and
 * the text of paths and keys.
 */
public class HistoryUtil {

	/** Context key prefix of the HistoryDef of an entity name, as HistoryBuilder reads it. */
	public static final String CONTEXT_HISTORY_DEF = "HistoryDef_";

	/**
	 * @return whether the entity keeps a document history: it names a history entity
	 */
	public static boolean needGenHistory(EntityDefinition ed) throws DataException {
		return StringUtils.isNotEmpty(ed.getHistoryEntityName());
	}

	/**
	 * @return the HistoryDef of the entity's name, read once per context, or null
	 */
	public static DynamicEntity getHistoryDef(DynamicEntity entity, Map<String, Object> context) throws DataException {
		String key = CONTEXT_HISTORY_DEF + entity.getEntityName();
		// containsKey rather than a null check, so a name without a HistoryDef is looked up once
		// per context too and then yields null.
		if (!context.containsKey(key)) {
			context.put(key, loadHistoryDef(entity.getEntityName()));
		}
		return (DynamicEntity) context.get(key);
	}

	/**
	 * @return the HistoryDefItem of the field in the definition, or null
	 */
	public static DynamicEntity getHistoryDefItem(DynamicEntity htyDef, String fieldId) throws DataException {
		if (htyDef == null) {
			return null;
		}
		for (DynamicEntity item : htyDef.getEntityCollection("historyDefItems")) {
			if (StringUtils.equals(item.getString("fieldId"), fieldId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Finds the definition item that gives the label of a field: that of the entity itself, or else
	 * that of the entity holding the entity's collection (where add and delete are recorded).
	 * Definitions are kept per entity, so the form does not select among them.
	 *
	 * @return a HistoryDefItem with its labelKey, or null
	 */
	public static DynamicEntity findFieldPathEntity(String formId, String entityName, String fieldId)
			throws DataException {
		DynamicEntity item = getHistoryDefItem(loadHistoryDef(entityName), fieldId);
		FieldDefinition holder = EntityDaoHelper.findParentCollection(entityName);
		// The holder's definition is read only when the entity's own has no item for the field, so
		// a holder item never overrides it.
		if (item == null && holder != null) {
			item = getHistoryDefItem(loadHistoryDef(holder.getEntityName()), fieldId);
		}
		return item;
	}

	private static DynamicEntity loadHistoryDef(String entityName) throws DataException {
		return DynamicEntityModel.findUniqueEntityBy("HistoryDef", "entityName", entityName, true);
	}

	/**
	 * Makes the internalSeqNo the identity of each child: the collection then holds copies that are
	 * equal when their internalSeqNo is, so that the children of two revisions match by it. The
	 * child's id is kept as originId.
	 */
	public static void assignInternalSeqNoAsId(Collection<DynamicEntity> children) throws DataException {
		List<DynamicEntity> keyed = new ArrayList<DynamicEntity>();
		for (DynamicEntity child : children) {
			// Set on the original before copying, so the copy carries originId too.
			child.put(HistoryBuilder.ATTR_ORIGIN_ID, child.getId());
			keyed.add(new SeqNoKeyedEntity(child));
		}
		// The copies are built first and swapped in afterwards, since clearing the collection
		// while iterating it would fail. If it is a Set, children sharing name and internalSeqNo,
		// or both lacking one, collapse into one.
		children.clear();
		children.addAll(keyed);
	}

	/**
	 * @return the child with that internalSeqNo, or null
	 */
	public static DynamicEntity getMatchInternalSeqNoEntity(Long internalSeqNo, Collection<DynamicEntity> children)
			throws DataException {
		for (DynamicEntity child : children) {
			// Null-safe: a null internalSeqNo matches a child that has none.
			if (ObjectUtils.equals(internalSeqNo, child.getLong("internalSeqNo"))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Empty text equals null, numbers compare by value and entities by id.
	 */
	public static boolean isValueChanged(Object before, Object after) throws DataException {
		if (before instanceof Number && after instanceof Number) {
			// Compared through their text as BigDecimal, so type and scale do not count: Integer 2
			// and Double 2.0 are unchanged, and so are 2.5 and 2.50.
			return new BigDecimal(before.toString()).compareTo(new BigDecimal(after.toString())) != 0;
		}
		if (before instanceof DynamicEntity && after instanceof DynamicEntity) {
			// Only the ids count; changes inside the referenced entity are not a change here.
			return !StringUtils.equals(((DynamicEntity) before).getId(), ((DynamicEntity) after).getId());
		}
		// Any other pair, mixed types included, compares by equals once empty text reads as null.
		return !ObjectUtils.equals(emptyToNull(before), emptyToNull(after));
	}

	private static Object emptyToNull(Object value) {
		return "".equals(value) ? null : value;
	}

	/**
	 * @return whether the entities selected in the field (the ref of each selection not deleted)
	 *         differ
	 */
	public static boolean isSelectionFieldChanged(DynamicEntity toEntity, DynamicEntity fromEntity, String fieldId)
			throws DataException {
		return !selectedIds(toEntity.getEntityCollection(fieldId)).equals(
				selectedIds(fromEntity.getEntityCollection(fieldId)));
	}

	private static Set<String> selectedIds(Collection<DynamicEntity> selections) {
		// A set, so the order and repeats of selections do not count; a null collection equals an
		// empty one.
		Set<String> ids = new HashSet<String>();
		if (selections != null) {
			for (DynamicEntity selection : selections) {
				DynamicEntity ref = selection.getEntity("ref");
				if (!selection.isDeletedEntity() && ref != null) {
					ids.add(ref.getId());
				}
			}
		}
		return ids;
	}

	/**
	 * @return the key of a child in its collection, its internalSeqNo; null for a main entity
	 */
	public static String constructReferenceValue(DynamicEntity entity) throws DataException {
		return entity.getString("internalSeqNo");
	}

	/**
	 * A label key holds the levels of a path separated by '/': "a/b" gives "{a} > {b}".
	 */
	public static String convertLabelToPath(String labelKey) throws DataException {
		List<String> levels = new ArrayList<String>();
		// Empty levels between adjacent '/' are skipped and each level is trimmed: "a // b" gives
		// "{a} > {b}".
		for (String level : StringUtils.split(labelKey, '/')) {
			levels.add(appendBraces(level.trim()));
		}
		return StringUtils.join(levels, " > ");
	}

	/**
	 * @return the path with the key of the added or deleted child: "path [key]"
	 */
	public static String appendKeyFieldForAddOrDelete(String path, String keyFieldValue) throws DataException {
		return path + " [" + keyFieldValue + "]";
	}

	/**
	 * @return the label key in braces, the form the display resolves
	 */
	public static String appendBraces(String labelKey) {
		return "{" + labelKey + "}";
	}

	/**
	 * A copy of a child that is equal to another entity of the same name and internalSeqNo.
	 */
	private static final class SeqNoKeyedEntity extends DynamicEntityImp {

		private static final long serialVersionUID = 1L;

		SeqNoKeyedEntity(DynamicEntity child) {
			super(child.getEntityName(), child.getEntityVersion());
			putAll(child);
		}

		@Override
		public boolean equals(Object o) {
			// Equal to any DynamicEntity with the same name and internalSeqNo, whatever its id and
			// other fields.
			return o instanceof DynamicEntity && StringUtils.equals(getEntityName(), ((DynamicEntity) o).getEntityName())
					&& ObjectUtils.equals(getLong("internalSeqNo"), ((DynamicEntity) o).getLong("internalSeqNo"));
		}

		@Override
		public int hashCode() {
			// Hashed by internalSeqNo alone, which equal entities share, so it agrees with equals.
			return ObjectUtils.hashCode(getLong("internalSeqNo"));
		}
	}
}
