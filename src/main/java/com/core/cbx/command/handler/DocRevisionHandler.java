/*
 * Handles revision commands. The first payload of a command is Base64-decoded and deserialized
 * into an entity, using the command's reference as id and its domain. The result is dispatched on
 * the messageType property, compared without regard to case. "Revision" fills a partial entity
 * with child collections from its previous revision and rewrites the stored revision as full.
 * "RevisionHistory" saves a revision history record. A null entity or an unknown type is logged
 * and ignored.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.revision.DocRevisionModel;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class DocRevisionHandler extends CommandHandlerImp {

	public static final String COMMAND_TYPE = "Revision";
	
	public static final String MESSAGE_TYPE_ARCHIVE_REVISION = "Revision";
	public static final String MESSAGE_TYPE_REVISION_HISTORY = "RevisionHistory";
	public static final String PROP_KEY_MESSAGE_TYPE = "messageType";
	private static final CNTLogger LOGGER = LogFactory.getLogger(DocRevisionHandler.class);

	@Override
	protected void processMessage(Command command, Map<String, Object> context) throws DataException {
		SerializedEntity serializedEntity = new SerializedEntity();
		serializedEntity.setId(command.getReference());
		serializedEntity.setDomainId(command.getDomainId());
		// Only payload index 0 is read, so the command must carry at least one payload.
		serializedEntity.setSerializedContent(Base64.decodeBase64(command.getPayloads().get(0)));
		DynamicEntity entity = SerializationManager.deserialize(serializedEntity);
		if (entity == null) {
			LOGGER.warn("processMessage()", "the entity is null, stop to handle doc revision");
			return;
		}
		String messageType = command.getProperties().getProperty(PROP_KEY_MESSAGE_TYPE);
		if (StringUtils.equalsIgnoreCase(messageType, MESSAGE_TYPE_ARCHIVE_REVISION)) {
			archiveRevisionForNotFullEntity(entity, serializedEntity, context);
		} else if (StringUtils.equalsIgnoreCase(messageType, MESSAGE_TYPE_REVISION_HISTORY)) {
			DocRevisionModel.saveDocRevisionHistory(entity);
		} else {
			LOGGER.warn("processMessage()", "Unsupported message type: " + messageType);
		}
	}

	// This method is to archive a new revision if the new revision is not a full entity.
	private void archiveRevisionForNotFullEntity(DynamicEntity entity,
			SerializedEntity serializedEntity, Map<String, Object> context) throws DataException {
		if (entity.isFullEntity()) {
			LOGGER.debug("the entity is already a full entity");
			return;
		}
		LOGGER.debug("Update archrived revision for non-full entity.");
		// The previous revision is looked up by number minus one, so revision 5 reads revision 4;
		// the revision is cast to int. If no previous revision is found, nothing is changed.
		DynamicEntity preRevisionEntity = DynamicEntityModel.getEntityByDocRevision(entity.getEntityName(), entity.getId(), (int) (entity.getRevision() - 1));
		if (preRevisionEntity != null) {
			// A partial previous revision cannot supply complete children, so the merge is
			// abandoned rather than producing an entity wrongly marked full.
			if(!preRevisionEntity.isFullEntity()) {
				LOGGER.warn("processMessage()", "the previous revision's entity is not full entity");
				return;
			}
			EntityDefinition entityDef = EntityDefManager.getEntityDefinition(preRevisionEntity.getEntityName(), preRevisionEntity.getEntityVersion());
			// Uses the previous revision's definition and copies only children-type fields. Those
			// fields replace whatever the new entity held, while all other fields keep the new
			// revision's values.
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
					entity.put(fieldDef.getFieldId(), preRevisionEntity.get(fieldDef.getFieldId()));
				}
			}
			// Entity and serialized wrapper are both flagged full, and the content is
			// re-serialized from the merged entity so the stored bytes match the flag when
			// updateDocRevision writes them.
			entity.setFullEntity(true);
			serializedEntity.setFullEntity(true);
			serializedEntity.setTargetEntity(entity.getEntityName());
			serializedEntity.setTargetId(entity.getId());
			serializedEntity.setTargetRevision(entity.getRevision());
			serializedEntity.setSerializedContent(SerializationManager.serialize(entity));
			DocRevisionModel.updateDocRevision(serializedEntity);
		}
	}
}
