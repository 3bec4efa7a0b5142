package com.core.cbx.domain.delivery;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.exception.DeliveryException;
import java.util.Map;

public class DeliveryModel {

	public static DynamicEntity copyDocToRecipient(DynamicEntity arg0, String arg1, Map<String,Object> arg2) throws DeliveryException {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}
