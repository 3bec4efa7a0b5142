/*
 * Turns entities and cache wrappers into bytes with standard Java object streams and back. Cache
 * wrappers are kept as bytes in one process-wide concurrent map keyed by entity name and id.
 * Because bytes are stored instead of objects, each get deserializes a fresh object graph. Changes
 * to a returned wrapper therefore do not reach the stored copy until the wrapper is put again.
 */
package com.core.cbx.data.serializer;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.EntityCacheWrapper;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.entity.SerializedEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java serialization of entities, and the serialized second-level entity cache (kept in memory;
 * DynamicEntityCacheManager bypasses it when system.disableSerialization is true).
 */
public class SerializationManager {

	/**
	 * The key is entity name, a colon, then id, as in Item:42; put, get and remove must build it
	 * the same way to hit the same entry.
	 */
	private static final Map<String, byte[]> STORE = new ConcurrentHashMap<String, byte[]>();

	public static byte[] serialize(DynamicEntity entity) throws DataException {
		return toBytes(entity);
	}

	/**
	 * @return the entity, or null for no serialized entity (a revision that is not stored)
	 */
	public static DynamicEntity deserialize(SerializedEntity serializedEntity) throws DataException {
		return serializedEntity == null ? null : (DynamicEntity) fromBytes(serializedEntity.getSerializedContent());
	}

	public static EntityCacheWrapper getEntityCacheWrapper(String entityName, String id) throws DataException {
		byte[] bytes = STORE.get(entityName + ":" + id);
		return bytes == null ? null : (EntityCacheWrapper) fromBytes(bytes);
	}

	public static void putEntityCacheWrapper(EntityCacheWrapper wrapper) throws DataException {
		DynamicEntity entity = wrapper.getMainEntity();
		// The key comes from the wrapper's main entity, so a later put for the same entity
		// replaces the earlier bytes.
		STORE.put(entity.getEntityName() + ":" + entity.getId(), toBytes(wrapper));
	}

	public static void remove(String entityName, String id) {
		STORE.remove(entityName + ":" + id);
	}

	private static byte[] toBytes(Object o) throws DataException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(o);
		} catch (Exception e) {
			// Any failure, including a member of the graph that is not serializable, is wrapped in
			// a DataException with id 100008.
			throw new DataException("100008", "Failed to serialize " + o.getClass().getName(), e);
		}
		return out.toByteArray();
	}

	private static Object fromBytes(byte[] bytes) throws DataException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		} catch (Exception e) {
			// A missing class or bytes that are not a serialized stream both end here as a
			// DataException with id 100009.
			throw new DataException("100009", "Failed to deserialize", e);
		}
	}
}
