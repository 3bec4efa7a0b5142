/*
 * Tests DynamicEntityModel on the in-memory database. A Vpo with items is saved, read back,
 * changed, searched and deleted. A delete request saved through either the full entity or its
 * header must remove the header, its items and its codelist link.
 */
package com.core.cbx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicEntityModelTest {

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
	}

	@Test
	public void saveLoadFindAndDelete() throws Exception {
		DynamicEntity vpo = DbTestSupport.newVpo("jobA", "i1", "i2");
		DynamicEntityModel.saveEntity(vpo);
		// The first save sets revision 1 and derives the reference from custText1, so "jobA" gives
		// "VPO-jobA".
		assertEquals(Long.valueOf(1), vpo.getRevision());
		assertEquals("VPO-jobA", vpo.getReference());

		DynamicEntity loaded = DynamicEntityModel.getFullEntity("Vpo", vpo.getId());
		assertEquals("jobA", loaded.get("custText1"));
		assertEquals(2, loaded.getEntityCollection("items").size());

		loaded.put("custText2", "changed");
		DynamicEntityModel.saveEntity(loaded);
		// Saving the changed entity raises the revision from 1 to 2.
		assertEquals(Long.valueOf(2), DynamicEntityModel.findUniqueEntityBy("Vpo", "id", vpo.getId(), false).getRevision());

		DynamicEntity other = DbTestSupport.newVpo("jobB");
		DynamicEntityModel.saveEntity(other);
		Criterion c = new Criterion("Vpo");
		// The Vpos have revisions 2 and 1, both at most 2, so the in-list keeps both and the
		// ascending order puts jobA first.
		c.addRestriction(Restriction.and(Restriction.in("custText1", new Object[] {"jobA", "jobB"}),
				Restriction.le("revision", 2L)));
		c.addOrder(Order.asc("custText1"));
		List<DynamicEntity> found = DynamicEntityModel.findEntities(c, false);
		assertEquals(Arrays.asList("jobA", "jobB"), Arrays.asList(found.get(0).get("custText1"), found.get(1).get("custText1")));

		DynamicEntityModel.deleteEntity(other);
		assertFalse(DynamicEntityModel.isEntityExist("Vpo", other.getId()));
		// Deleting one Vpo leaves the other in place.
		assertTrue(DynamicEntityModel.isEntityExist("Vpo", vpo.getId()));
		assertNull(DynamicEntityModel.findUniqueEntityBy("VpoItem", "parentId", other.getId(), false));
	}

	@Test
	public void deleteBySaveFullOrHeader() throws Exception {
		DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
		DynamicEntity usd = DynamicEntityModel.createDynamicEntity("Codelist");
		book.put("codelists", new ArrayList<DynamicEntity>(Collections.singletonList(usd)));
		DynamicEntityModel.saveEntity(book);
		// Runs the same steps twice: first deleting through the entity loaded with its children,
		// then through the header alone, which must still remove the items and the link.
		for (boolean full : new boolean[] {true, false}) {
			DynamicEntity vpo = DbTestSupport.newVpo("delBySave", "i1", "i2");
			vpo.put("currency", usd);
			DynamicEntityModel.saveEntity(vpo);
			// Setting a codelist as currency records a CodelistLinkInfo row that refers to the
			// Vpo, and the delete must remove that row.
			assertNotNull(DynamicEntityModel.findUniqueEntityBy("CodelistLinkInfo", "refId", vpo.getId(), false));
			DynamicEntity loaded = full ? DynamicEntityModel.getFullEntity("Vpo", vpo.getId())
					: DynamicEntityModel.getEntityHeaderById("Vpo", vpo.getId());
			// Marking the entity deleted and then saving it deletes it instead of updating it.
			loaded.setDeletedEntity();
			DynamicEntityModel.saveEntity(loaded);
			assertNull(DynamicEntityModel.getFullEntity("Vpo", vpo.getId()));
			assertNull(DynamicEntityModel.findUniqueEntityBy("VpoItem", "parentId", vpo.getId(), false));
			assertNull(DynamicEntityModel.findUniqueEntityBy("CodelistLinkInfo", "refId", vpo.getId(), false));
		}
	}
}
