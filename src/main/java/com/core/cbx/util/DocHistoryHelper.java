package com.core.cbx.util;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.version.DocVersionHelper;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * The version history of documents: one DocUnit per confirmed version (docId, docVersion), whose
 * unitId is the entity holding that version's content, the document itself until it is archived.
 */
public class DocHistoryHelper {

	/**
	 * Records the confirmed version of the document, at once or through a VersionAndHistory command.
	 */
	public static void saveVersionHistory(DynamicEntity entity, boolean async) throws DataException {
		// The async path sends the whole entity as a Base64 payload, and the consumer of the
		// command writes the DocUnit. The listener test expects no command to arrive when the
		// sending transaction rolls back.
		if (async) {
			Command command = new Command();
			command.setId(UUIDGenerator.getUUID());
			command.setCommandType("VersionAndHistory");
			command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
			// Needs a logged-in user; without one getUser returns null and this throws
			// NullPointerException.
			command.setLoginId(AuthenticationUtil.getUser().getUsername());
			command.setReference(entity.getId());
			command.setReference1("History");
			List<String> payloads = new ArrayList<String>();
			// The entity is serialized now, so later changes to it are not in the command.
			payloads.add(Base64.encodeBase64String(SerializationManager.serialize(entity)));
			command.setPayloads(payloads);
			DocVersionHelper.sendVersionHistoryCommand(command);
		} else if (findDocUnit(entity) == null) {
			DynamicEntityModel.saveEntity(newDocUnit(entity));
		}
	}

	/**
	 * @return the DocUnit of the document's version, or null
	 */
	public static DynamicEntity findDocUnit(DynamicEntity document) throws DataException {
		Criterion criterion = new Criterion("DocUnit");
		criterion.addRestriction(Restriction.and(Restriction.eq("docId", document.getId()),
				Restriction.eq("docVersion", document.getVersion())));
		return DynamicEntityModel.findUniqueBy(criterion, false);
	}

	public static DynamicEntity newDocUnit(DynamicEntity document) throws DataException {
		DynamicEntity docUnit = DynamicEntityModel.createDynamicEntity("DocUnit");
		docUnit.put("docId", document.getId());
		docUnit.put("docVersion", document.getVersion());
		// unitId starts as the document's own id.
		docUnit.put("unitId", document.getId());
		docUnit.put("refEntityName", document.getEntityName());
		docUnit.put("domainId", document.getDomainId());
		return docUnit;
	}
}
