/*
 * Checks document versioning. Saving a confirmed Vpo records a DocUnit per version, and raising
 * the version moves the old version's DocUnit to an archived copy whose isLatest is false. The
 * tests poll for DocUnit rows through docUnit rather than reading them once after the save.
 */
package com.core.cbx.data.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.core.cbx.data.DbTestSupport;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.jms.TestBroker;

import org.junit.BeforeClass;
import org.junit.Test;

public class DocVersionTest {

	@BeforeClass
	public static void start() throws Exception {
		TestBroker.start();
		DbTestSupport.start();
	}

	private static DynamicEntity docUnit(String docId, long version) throws Exception {
		Criterion c = new Criterion("DocUnit");
		c.addRestriction(Restriction.and(Restriction.eq("docId", docId), Restriction.eq("docVersion", version)));
		DynamicEntity unit = DynamicEntityModel.findUniqueBy(c, false);
		// Polls up to 100 more times, 100 ms apart (about ten seconds), and returns null if the
		// row never appears.
		for (int i = 0; i < 100 && unit == null; i++) {
			Thread.sleep(100);
			unit = DynamicEntityModel.findUniqueBy(c, false);
		}
		return unit;
	}

	@Test
	public void confirmedVersionsAreRecordedAndThePreviousOneArchived() throws Exception {
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		vpo.put("custText1", "v0");
		vpo.put("editingStatus", "confirmed");
		DynamicEntityModel.saveEntity(vpo);
		assertEquals(vpo.getId(), docUnit(vpo.getId(), 0).get("unitId"));

		vpo.put("custText1", "v1");
		vpo.setVersion(1L);
		DynamicEntityModel.saveEntity(vpo);
		assertEquals(vpo.getId(), docUnit(vpo.getId(), 1).get("unitId"));
		DynamicEntity archived = null;
		// Waits until the version 0 DocUnit no longer points at the live id, which is when the
		// archived copy can be loaded.
		for (int i = 0; i < 100 && archived == null; i++) {
			String unitId = docUnit(vpo.getId(), 0).getString("unitId");
			archived = unitId.equals(vpo.getId()) ? null : DynamicEntityModel.getVersionEntity(vpo, 0L);
			Thread.sleep(100);
		}
		// The archive is a separate row with the old text, while the live row keeps version 1's
		// text.
		assertNotEquals(vpo.getId(), archived.getId());
		assertEquals("v0", archived.get("custText1"));
		assertFalse(archived.getBoolean("isLatest"));
		assertEquals("v1", DynamicEntityModel.getFullEntity("Vpo", vpo.getId()).get("custText1"));
	}

	@Test
	public void eachLoadIsItsOwnCopySoRaisingTheLoadedVersionArchivesTheOldOne() throws Exception {
		DynamicEntity vpo = DbTestSupport.newVpo("own");
		DynamicEntityModel.saveEntity(vpo);
		DynamicEntity loaded = DynamicEntityModel.getFullEntity("Vpo", vpo.getId());
		loaded.put("custText1", "unsaved");
		// A second load is not changed by edits to the first, so each load is its own copy.
		assertEquals("own", DynamicEntityModel.getFullEntity("Vpo", vpo.getId()).get("custText1"));

		loaded.setVersion(1L);
		DynamicEntityModel.saveEntity(loaded);
		// The version 0 DocUnit now names the archived row, which holds the text saved before the
		// edit.
		DynamicEntity archived = DynamicEntityModel.getFullEntity("Vpo", docUnit(vpo.getId(), 0).getString("unitId"));
		assertEquals("own", archived.get("custText1"));
		assertFalse(archived.getBoolean("isLatest"));
	}
}
