package com.core.cbx.data.serializer;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.EntityCacheWrapper;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.entity.SerializedEntity;

public class SerializationManager {

	public static DynamicEntity deserialize(SerializedEntity arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public static EntityCacheWrapper getEntityCacheWrapper(String arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public static byte[] serialize(DynamicEntity arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public static void putEntityCacheWrapper(EntityCacheWrapper arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public static void remove(String arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}
}
