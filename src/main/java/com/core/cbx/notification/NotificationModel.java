package com.core.cbx.notification;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import java.util.Map;

public class NotificationModel {

	public static void sendNotification(String arg0, DynamicEntity arg1, Map<String,Object> arg2) throws DataException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
