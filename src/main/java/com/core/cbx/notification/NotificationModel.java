package com.core.cbx.notification;

import com.core.cbx.common.util.MessageTranslator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Notifications, recorded as Notification entities (no mail is sent).
 */
public class NotificationModel {

	/**
	 * Records a notification of the profile about the document: recipients are the "toEmail"
	 * param and the e-mail (else login id) of each "userRecipients" user; "${name}" in the
	 * profile's subject and body is replaced by the param, else the document's field, of that name.
	 */
	@SuppressWarnings("unchecked")
	public static void sendNotification(String profileId, DynamicEntity refDoc, Map<String, Object> params)
			throws DataException {
		// The profile is found by its id field. A missing profile fails with 150001 before
		// anything is saved.
		DynamicEntity profile = DynamicEntityModel.findUniqueEntityBy("NotificationProfile", "id", profileId, false);
		if (profile == null) {
			throw new DataException("150001", "No notification profile " + profileId);
		}
		List<String> recipients = new ArrayList<String>();
		// params must not be null. toEmail must be a String, and userRecipients a collection of
		// DynamicEntity.
		if (params.get("toEmail") != null) {
			recipients.add((String) params.get("toEmail"));
		}
		if (params.get("userRecipients") != null) {
			for (DynamicEntity user : (Collection<DynamicEntity>) params.get("userRecipients")) {
				// An empty or null e-mail falls back to the login id.
				recipients.add(StringUtils.defaultIfEmpty(user.getString("email"), user.getString("loginId")));
			}
		}
		DynamicEntity notification = DynamicEntityModel.createDynamicEntity("Notification");
		notification.put("notificationProfileId", profileId);
		notification.put("refEntityName", refDoc.getEntityName());
		notification.put("refId", refDoc.getId());
		// Recipients are joined with bare commas, for example "a@x,b@y". No recipients gives empty
		// text.
		notification.put("recipients", StringUtils.join(recipients, ','));
		// Values are copied into a new entity, so refDoc stays unchanged. Params are put last, so
		// they override document fields of the same name.
		DynamicEntity values = new DynamicEntityImp(refDoc.getEntityName(), refDoc.getEntityVersion());
		values.putAll(refDoc);
		values.putAll(params);
		MessageTranslator translator = new MessageTranslator();
		notification.put("subject", translator.translate(profile.getString("subject"), values));
		notification.put("body", translator.translate(profile.getString("body"), values));
		DynamicEntityModel.saveEntity(notification);
	}
}
