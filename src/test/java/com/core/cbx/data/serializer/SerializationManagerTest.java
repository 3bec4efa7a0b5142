/*
 * Checks that SerializationManager's cache returns a detached copy of a Vpo with two VpoItem
 * children, indexed by reference and by id. It also checks that serialize and deserialize
 * round-trip the same entity. vpo() builds new instances on each call, so equality checks compare
 * content.
 */
package com.core.cbx.data.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.core.cbx.data.DynamicEntityCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.entity.EntityCacheWrapper;
import com.core.cbx.data.serializer.entity.SerializedEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SerializationManagerTest {

	@Test
	public void cachedWrapperComesBackAsCopyWithItsChildren() throws Exception {
		DynamicEntity vpo = vpo();
		SerializationManager.putEntityCacheWrapper(new EntityCacheWrapper(vpo));
		EntityCacheWrapper cached = SerializationManager.getEntityCacheWrapper("Vpo", "v1");
		// Equal but not the same instance, so the cache hands back a copy.
		assertNotSame(vpo, cached.getMainEntity());
		assertEquals(vpo, cached.getMainEntity());
		assertEquals("i2", cached.getEntityByReference("VpoItem", "ITEM2").getId());
		assertEquals("ITEM1", cached.getEntityById("VpoItem", "i1").getReference());
		// Id lookup is per entity name: v1 is the Vpo's id and is not found under VpoItem.
		assertNull(cached.getEntityById("VpoItem", "v1"));
		DynamicEntityCacheManager.remove("Vpo", "v1");
		// Removing through DynamicEntityCacheManager also drops the wrapper, so both reach the
		// same cache entry.
		assertNull(SerializationManager.getEntityCacheWrapper("Vpo", "v1"));
	}

	@Test
	public void entitySurvivesSerialization() throws Exception {
		SerializedEntity serialized = new SerializedEntity();
		serialized.setSerializedContent(SerializationManager.serialize(vpo()));
		DynamicEntity back = SerializationManager.deserialize(serialized);
		assertEquals("Vpo", back.getEntityName());
		assertEquals(vpo(), back);
	}

	private static DynamicEntity vpo() {
		DynamicEntity vpo = entity("Vpo", "v1", "VPO1");
		List<DynamicEntity> items = new ArrayList<DynamicEntity>();
		items.add(entity("VpoItem", "i1", "ITEM1"));
		items.add(entity("VpoItem", "i2", "ITEM2"));
		vpo.put("vpoItemList", items);
		return vpo;
	}

	private static DynamicEntity entity(String name, String id, String ref) {
		DynamicEntity entity = new DynamicEntityImp(name, 1);
		entity.setId(id);
		entity.put("refNo", ref);
		return entity;
	}
}
