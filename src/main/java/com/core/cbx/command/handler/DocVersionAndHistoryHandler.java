package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.util.DocHistoryHelper;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Handles the VersionAndHistory command, whose payload is the serialized document. Reference1
 * "Version": the document is the previous version; it is archived as a new, not latest copy and
 * the DocUnit of that version points at the copy. Reference1 "History": the document's confirmed
 * version is recorded in its version history.
 */
public class DocVersionAndHistoryHandler extends CommandHandlerImp {

	private static final CNTLogger LOGGER = LogFactory.getLogger(DocVersionAndHistoryHandler.class);

	@Override
	public void processMessage(Command command, Map<String, Object> context) throws DataException {
		SerializedEntity serialized = new SerializedEntity();
		// The payload is the Base64 text of the serialized document; a command without payloads
		// throws IndexOutOfBoundsException.
		serialized.setSerializedContent(Base64.decodeBase64(command.getPayloads().get(0)));
		DynamicEntity document = SerializationManager.deserialize(serialized);
		// Any other reference1, null included, takes the history path.
		if (!"Version".equals(command.getReference1())) {
			DocHistoryHelper.saveVersionHistory(document, false);
			return;
		}
		LOGGER.debug("Archive version " + document.getVersion() + " of " + document.getEntityName() + "[" + document.getId() + "]");
		DynamicEntity copy = DynamicEntityModel.copyForHistory(document);
		// The copy archives an older version, so it is never the latest.
		copy.put("isLatest", false);
		DynamicEntityModel.saveEntity(copy, false, false);
		DynamicEntity docUnit = DocHistoryHelper.findDocUnit(document);
		// When this version has no DocUnit yet, a new one is made.
		if (docUnit == null) {
			docUnit = DocHistoryHelper.newDocUnit(document);
		}
		// The copy was saved above, so its id is set and can be stored here.
		docUnit.put("unitId", copy.getId());
		DynamicEntityModel.saveEntity(docUnit);
	}
}
