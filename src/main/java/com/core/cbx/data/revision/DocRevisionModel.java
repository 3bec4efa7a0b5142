package com.core.cbx.data.revision;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.HistoryUtil;
import com.core.cbx.data.history.service.HistoryGenerateManager;
import com.core.cbx.data.revision.mapper.DocRevisionMapper;
import com.core.cbx.data.saver.EntitySaver;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * This class is used to save, load and remove serialized document revisions of entities.
 */
public final class DocRevisionModel {
    private static final CNTLogger LOGGER = LogFactory.getLogger(DocRevisionModel.class);

    private DocRevisionModel() {
    }
    
	/**
	 * Saves entity's current version as a serialized entity for doc revision tracking.
	 * 
	 * @param entity the entity to be saved
	 * @return inserted serialized entity
	 * @throws DataException
	 */
	public static SerializedEntity saveDocRevision(DynamicEntity entity) throws DataException {
		// A null entity or one without an ID yields null and writes nothing, so callers must
		// handle a null result.
		if (entity == null || StringUtils.isBlank(entity.getId())) {
			return null;
		}
		
		// Entities without revision checking are skipped entirely; null here means "not tracked",
		// not a failure.
		if (!DynamicEntityModel.isRevisionCheckingEnabled(entity.getEntityName())) {
			return null;
		}
		
		SerializedEntity serializedEntity = new SerializedEntity();
		serializedEntity.setId(UUIDGenerator.getUUID());
		serializedEntity.setTargetEntity(entity.getEntityName());
		serializedEntity.setTargetId(entity.getId());
		serializedEntity.setTargetRevision(entity.getRevision());
		// The content is serialized before any connection is opened, so a serialization failure
		// never touches the database.
		serializedEntity.setSerializedContent(SerializationManager.serialize(entity));
		serializedEntity.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
		serializedEntity.setFullEntity(entity.isFullEntity());
		
		Connection conn = null;
		try {
		    conn = DaoFactory.getInstance().getConnection();
		    
            DocRevisionMapper docRevisionMapper = getDocRevisionMapper(conn);
            docRevisionMapper.saveDocRevision(serializedEntity);
            
            // Only partial entities are also sent as a command; full entities are stored in the
            // table alone.
            if (!entity.isFullEntity()) {
                // The command is sent while the connection is still open; a send failure is
                // thrown to the caller.
                putRevisionCommand(serializedEntity, "Revision");
            }
		} finally {
		    // Closing in finally releases the connection even when the mapper or command step
		    // throws.
		    DBUtility.close(conn);
		}
		
		return serializedEntity;
	}

    /**
     * Loads entity using revision.
     * 
     * @param entityName the entity's name
     * @param id the entity's ID
     * @param revision the entity's revision
     * @return an entity loaded using revision
     * @throws DataException
     */
	public static DynamicEntity loadEntityByRevision(String entityName, String id, int revision) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            
            DocRevisionMapper docRevisionMapper = getDocRevisionMapper(conn);
            // The lookup is by entity name, ID and revision together, so a revision that was
            // already deleted cannot be loaded this way.
            SerializedEntity serializedEntity = docRevisionMapper.loadDocRevision(entityName, id, revision);
            return SerializationManager.deserialize(serializedEntity);
        } finally {
            DBUtility.close(conn);
        }
	}
	
    /**
     * Updates the revision of the entity.
     * 
     * @param serializedEntity the serialized entity to be updated
     * @throws DataException
     */
	public static void updateDocRevision(SerializedEntity serializedEntity) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();

            DocRevisionMapper docRevisionMapper = getDocRevisionMapper(conn);
            docRevisionMapper.updateDocRevision(serializedEntity);
        } finally {
            DBUtility.close(conn);
        }	    
	}
	
    /**
     * Builds a "Revision" command carrying the serialized entity; messageType tells the receiver
     * whether it is a plain revision or a history request.
     */
    private static void putRevisionCommand(SerializedEntity serializedEntity, String messageType) throws DataException {
        Command command = new Command();
        command.setId(UUIDGenerator.getUUID());
        command.setCommandType("Revision");
        command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
        // This assumes a logged-in user, since getUser() is dereferenced without a null check.
        command.setLoginId(AuthenticationUtil.getUser().getUsername());
        // reference holds the serialized row's own ID and reference1 the target entity's ID, so
        // the receiver can find both.
        command.setReference(serializedEntity.getId());
        command.setReference1(serializedEntity.getTargetId());
        command.getProperties().setProperty("messageType", messageType);
        
        List<String> payloads = new ArrayList<String>();
        // The serialized bytes are Base64-encoded so the payload can travel as a string.
        payloads.add(Base64.encodeBase64String(serializedEntity.getSerializedContent()));
        command.setPayloads(payloads);
        
        // Send errors reach the caller, since the command may carry the only copy of the revision.
        try {
            CommandProducer.getInstance().send(command);
        } catch (Exception e) {
            throw new DataException("100005", "can not send message", e);
        }
    }

	/**
	 * Saves details' revisions to the history tables of the related transactions.
	 * Afterwards, the serialized entity of the previous revision is removed.
	 * 
	 * @param entity the entity whose revisions will be saved to historical tables
	 * @throws DataException
	 */
	public static void saveDocRevisionHistory(DynamicEntity entity) throws DataException {
		// New entities have no previous revision, so there is nothing to move into history.
		if (entity == null || entity.isNewEntity()) {
			return;
		}

		// Only main entities keep revision history; child entities are covered through their
		// parent.
		if (!EntityDefManager.isMainEntity(entity.getEntityName())) {
		    LOGGER.debug("Not to save entity for child entity " + entity.getEntityName());
			return;
		}
		
		EntityDefinition ed = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            if (HistoryUtil.needGenHistory(ed)) {
                LOGGER.debug("Going to saving revision history for entity: [" 
                        + entity.getEntityName() + "] which id = [" + entity.getId() 
                        + "], refNo = [" + entity.getReference() + "]" + ", revision = ["
                        + entity.getRevision() + "].");
                
                // History is built from the previous revision, revision minus one; an entity at
                // revision 5 produces history from revision 4.
                Collection<DynamicEntity> docHistories = HistoryGenerateManager.generateRevisionHistory(entity, entity.getRevision() - 1);
                // History rows go through the same connection as the delete below, so both use one
                // connection.
                EntitySaver.save(conn, docHistories);
            } else {
                LOGGER.debug("No need to save revision history for " + ed.getEntityName());
            }
            
            LOGGER.debug("Remove previous revision from serialization.");
            DocRevisionMapper docRevisionMapper = getDocRevisionMapper(conn);
            // The previous serialized revision is deleted whether or not history was generated, so
            // after this call only the current revision stays stored.
            docRevisionMapper.deleteDocRevision(entity.getEntityName(), entity.getId(), entity.getRevision() - 1);
        } finally {
            DBUtility.close(conn);
        }
	}
	
    /**
     * Asynchronously saves one entity's history. The serialized entity is sent as a command.
     * 
     * @param entity the entity whose revision needs to be saved.
     * @throws DataException
     */
    public static void asyncSaveDocRevisionHistory(DynamicEntity entity) throws DataException {
        if (entity == null || entity.isNewEntity()) {
            return;
        }
        
        if (!EntityDefManager.isMainEntity(entity.getEntityName())) {
            return;
        }
        
        if (!DynamicEntityModel.isRevisionCheckingEnabled(entity.getEntityName())) {
            return;
        }

        SerializedEntity serializedEntity = new SerializedEntity();
        serializedEntity.setId(UUIDGenerator.getUUID());
        serializedEntity.setTargetEntity(entity.getEntityName());
        serializedEntity.setTargetId(entity.getId());
        serializedEntity.setTargetRevision(entity.getRevision());
        serializedEntity.setSerializedContent(SerializationManager.serialize(entity));
        serializedEntity.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
        serializedEntity.setFullEntity(entity.isFullEntity());
        
        // Nothing is stored in the table here; the command payload is the only copy of this
        // serialized revision.
        putRevisionCommand(serializedEntity, "RevisionHistory");
    }
	
    /**
     * This method used to get SQL Mapper for document revision management.
     * @return SQL Map for managing document revision
     */
    private static DocRevisionMapper getDocRevisionMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, DocRevisionMapper.class);
    }
}
