package com.core.cbx.xstream.converters;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Writes a dynamic entity as an element named by its entity name, with the attributes entityVersion
 * and state (new, modified or deleted) and an element per field it holds, named by the field id, in
 * definition order. A reference field holds the referenced entity's element (or only its id), a
 * collection field the elements of its children; an empty element is a null value. Reading back
 * types the values by the field types of the entity definition.
 */
public class DynamicEntityConverter implements Converter {

	private static final String ATTR_VERSION = "entityVersion";
	private static final String ATTR_STATE = "state";
	private static final String STATE_NEW = "new";
	private static final String STATE_MODIFIED = "modified";
	private static final String STATE_DELETED = "deleted";
	/** Context key set while the root entity is written. */
	private static final String KEY_ROOT = DynamicEntityConverter.class.getName() + ".root";

	public DynamicEntityConverter() {
	}

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type != null && DynamicEntity.class.isAssignableFrom(type);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		DynamicEntity entity = (DynamicEntity) source;
		// The first entity converted in a marshalling run is the root. The flag is never cleared,
		// so every entity after it counts as nested.
		boolean root = context.get(KEY_ROOT) == null;
		context.put(KEY_ROOT, Boolean.TRUE);
		// Attributes must be written before any child node.
		writer.addAttribute(ATTR_VERSION, String.valueOf(entity.getEntityVersion()));
		// deleted wins over new, and new over modified. An unchanged entity gets no state
		// attribute and reads back with none set.
		String state = entity.isDeletedEntity() ? STATE_DELETED : entity.isNewEntity() ? STATE_NEW
				: entity.isModifiedEntity() ? STATE_MODIFIED : null;
		if (state != null) {
			writer.addAttribute(ATTR_STATE, state);
		}
		// Fields come from the definition of the entity's own version, so a field held by the
		// entity but missing from that definition is not written.
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
				entity.getEntityVersion());
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			Object value = entity.get(fieldDef.getFieldId());
			// By default every held field is written, even a null one, which becomes an empty
			// element.
			if (!isWritten(entity, fieldDef.getFieldId(), value, root)) {
				continue;
			}
			writer.startNode(fieldDef.getFieldId());
			if (value instanceof Collection) {
				for (Object child : (Collection<?>) value) {
					// Every collection member must be a DynamicEntity, or this throws
					// ClassCastException.
					writeEntity((DynamicEntity) child, writer, context);
				}
			} else if (value instanceof DynamicEntity) {
				writeEntity((DynamicEntity) value, writer, context);
			} else if (value instanceof DateTime) {
				// ISO form with a 'T' between date and time, which readValue uses to tell it from
				// other date texts.
				writer.setValue(((DateTime) value).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
			} else if (value instanceof BigDecimal) {
				// toPlainString avoids exponent form: 1E+3 is written as 1000.
				writer.setValue(((BigDecimal) value).toPlainString());
			} else if (value != null && !"".equals(value)) {
				writer.setValue(value.toString());
			}
			writer.endNode();
		}
	}

	/**
	 * @param root whether the entity is the one being converted, not one nested in it
	 * @return whether the field gets an element: here when the entity holds the field at all
	 */
	protected boolean isWritten(DynamicEntity entity, String fieldId, Object value, boolean root) {
		return entity.containsKey(fieldId);
	}

	private void writeEntity(DynamicEntity entity, HierarchicalStreamWriter writer, MarshallingContext context) {
		// The element is named by the entity name, which unmarshal reads back as the entity name.
		writer.startNode(entity.getEntityName());
		context.convertAnother(entity);
		writer.endNode();
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String entityName = reader.getNodeName();
		String version = reader.getAttribute(ATTR_VERSION);
		// With no version attribute, the latest definition is used. A non-numeric version throws
		// NumberFormatException.
		Integer entityVersion = version == null ? EntityDefManager.getLatestEntityVersion(entityName)
				: Integer.valueOf(version);
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);
		DynamicEntity entity = new DynamicEntityImp(entityName, entityVersion);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// An element with no field in the definition gets a null type, so its text or nested
			// entity is stored as it is.
			FieldDefinition fieldDef = entityDef.getFieldDefinition(reader.getNodeName());
			entity.put(reader.getNodeName(), readValue(fieldDef == null ? null : fieldDef.getFieldType(), reader,
					context, entity));
			reader.moveUp();
		}
		String state = reader.getAttribute(ATTR_STATE);
		if (STATE_NEW.equals(state)) {
			entity.setNewEnity();
		} else if (STATE_MODIFIED.equals(state)) {
			entity.setModifiedEntity();
		} else if (STATE_DELETED.equals(state)) {
			entity.setDeletedEntity();
		}
		entity.setInitiated();
		return entity;
	}

	private Object readValue(String fieldType, HierarchicalStreamReader reader, UnmarshallingContext context,
			DynamicEntity parent) {
		// Every child element becomes an entity. An empty collection element gives an empty list,
		// not null.
		if (EntityDefModel.isChildrenType(fieldType)) {
			List<DynamicEntity> children = new ArrayList<DynamicEntity>();
			while (reader.hasMoreChildren()) {
				children.add(readEntity(reader, context, parent));
			}
			return children;
		}
		// Outside collections, a child element always means a referenced entity, whatever the
		// declared type.
		if (reader.hasMoreChildren()) {
			return readEntity(reader, context, parent);
		}
		String text = reader.getValue();
		// Matches marshal, which writes nothing for null or "".
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		if ("number".equals(fieldType)) {
			// Whole numbers only; "1.5" throws NumberFormatException.
			return Long.valueOf(text.trim());
		}
		if ("decimal".equals(fieldType)) {
			return new BigDecimal(text.trim());
		}
		if ("boolean".equals(fieldType)) {
			// Any text other than "true", in any case, gives false.
			return Boolean.valueOf(text.trim());
		}
		if ("date".equals(fieldType) || "datetime".equals(fieldType)) {
			// Text with a 'T' after its first character is the ISO form written by marshal. Other
			// text goes to DateTime.parseToDateTime with no format, untrimmed.
			return text.indexOf('T') > 0 ? new DateTime(LocalDateTime.parse(text.trim()))
					: DateTime.parseToDateTime(text, null);
		}
		// Other types keep the raw text, untrimmed.
		return text;
	}

	private DynamicEntity readEntity(HierarchicalStreamReader reader, UnmarshallingContext context,
			DynamicEntity parent) {
		// Steps into the child element first, so the nested unmarshal reads its name and
		// attributes.
		reader.moveDown();
		DynamicEntity entity = (DynamicEntity) context.convertAnother(parent, DynamicEntity.class);
		reader.moveUp();
		return entity;
	}
}
