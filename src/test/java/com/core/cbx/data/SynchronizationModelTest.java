/*
 * Tests SynchronizationModel.synchronizeDocument and synchronizeDocumentStatus, which bring a Vpo
 * into the domain "syncHub". A CURRENCY codelist book with one USD entry is saved once in the root
 * domain "/" and once in "syncHub". The params map picks a mode for the header under
 * KEY_DOC_HEADER or for a child path such as "Vpo.items", and DELIVERY_TYPE marks cross-domain
 * delivery, where codelists and selected entities are remapped to their counterparts in the target
 * domain. Recipient copies are found by domain and refNo; the tests expect a Vpo saved with
 * custText1 "syncN" to carry refNo "VPO-syncN", and each test uses its own suffix.
 */
package com.core.cbx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.domain.delivery.DeliveryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SynchronizationModelTest {

	/**
	 * The USD entries in "/" and "syncHub"; hubUsd is the target that every remapped currency must
	 * point at.
	 */
	private static DynamicEntity rootUsd;
	private static DynamicEntity hubUsd;

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
		rootUsd = codelist("/");
		hubUsd = codelist("syncHub");
	}

	/**
	 * Saves the book with its single entry in the given domain and returns that entry, which gets
	 * its id when the book is saved.
	 */
	private static DynamicEntity codelist(String domainId) throws Exception {
		DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
		book.setDomainId(domainId);
		book.put("name", "CURRENCY");
		book.put("version", 1L);
		DynamicEntity item = DynamicEntityModel.createDynamicEntity("Codelist");
		item.put("code", "USD");
		List<DynamicEntity> items = new ArrayList<DynamicEntity>(Collections.singletonList(item));
		book.put("codelists", items);
		DynamicEntityModel.saveEntity(book);
		return item;
	}

	/**
	 * Version 1 and a currency in the root domain give the sync tests a version to raise and a
	 * codelist to remap.
	 */
	private static DynamicEntity newVpo(String text) throws Exception {
		DynamicEntity vpo = DynamicEntityModel.createDefaultEntity("Vpo");
		vpo.put("custText1", text);
		vpo.setVersion(1L);
		vpo.put("currency", rootUsd);
		DynamicEntity item = DynamicEntityModel.createDynamicEntity("VpoItem");
		item.put("itemNo", "i1");
		vpo.put("items", new ArrayList<DynamicEntity>(Collections.singletonList(item)));
		DynamicEntityModel.saveEntity(vpo);
		return vpo;
	}

	/**
	 * The copy for the recipient is made first; synchronizeDocument then decides, by mode, whether
	 * it becomes a new document or merges into the existing one.
	 */
	private static DynamicEntity deliver(DynamicEntity src, int mode) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(SynchronizationModel.KEY_DOC_HEADER, mode);
		DynamicEntity copy = DeliveryModel.copyDocToRecipient(src, "syncHub", null);
		return SynchronizationModel.synchronizeDocument(copy, "syncHub", params);
	}

	/**
	 * Unlike deliver, this path copies with copyForDelivery and marks the delivery as
	 * cross-domain, which triggers the remapping of references.
	 */
	private static DynamicEntity crossDomain(DynamicEntity src) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(SynchronizationModel.KEY_DOC_HEADER, SynchronizationModel.MODE_SKIP_SYNC_CREATE_NEW);
		params.put(SynchronizationModel.DELIVERY_TYPE, SynchronizationModel.TYPE_CROSS_DOMAIN_DELIVERY);
		return SynchronizationModel.synchronizeDocument(DynamicEntityModel.copyForDelivery(src, null), "syncHub", params);
	}

	/**
	 * Sets both domainId and hubDomainId to the same domain before saving, so the entity counts as
	 * living in that domain.
	 */
	private static DynamicEntity saved(DynamicEntity e, String field, Object value, String domainId) throws Exception {
		e.put(field, value);
		e.setDomainId(domainId);
		e.setHubDomainId(domainId);
		DynamicEntityModel.saveEntity(e);
		return e;
	}

	/**
	 * Returns null when no copy exists yet in "syncHub", which the status test relies on.
	 */
	private static DynamicEntity recipient(String refNo) throws Exception {
		Criterion c = new Criterion("Vpo");
		c.addRestriction(Restriction.eq("domainId", "syncHub"));
		c.addRestriction(Restriction.eq("refNo", refNo));
		return DynamicEntityModel.findUniqueBy(c, false);
	}

	@Test
	public void eachModeOnTheRecipientCopy() throws Exception {
		DynamicEntity src = newVpo("sync1");
		// Create-new mode yields a new entity with no revision; saving it gives the later
		// deliveries a recipient to find.
		DynamicEntity created = deliver(src, SynchronizationModel.MODE_SKIP_SYNC_CREATE_NEW);
		assertTrue(created.isNewEntity());
		assertNull(created.getRevision());
		DynamicEntityModel.saveEntity(created);
		String recipientId = recipient("VPO-sync1").getId();

		src.put("custText2", "v2");
		// Update-to-latest reuses the saved recipient's id and carries version 2; saving it writes
		// "v2" to the recipient row.
		DynamicEntity updated = deliver(src, SynchronizationModel.MODE_UPDATE_TO_LATEST);
		assertEquals(recipientId, updated.getId());
		assertEquals(Long.valueOf(2), updated.getVersion());
		DynamicEntityModel.saveEntity(updated);
		assertEquals("v2", recipient("VPO-sync1").get("custText2"));

		src.put("custText2", "v3");
		// Retain-existing keeps the recipient content: custText2 stays "v2" although the source
		// now holds "v3".
		DynamicEntity retained = deliver(src, SynchronizationModel.MODE_RETAIN_EXIST);
		assertEquals(recipientId, retained.getId());
		assertEquals("v2", retained.get("custText2"));
	}

	@Test
	public void crossDomainRemapsCodelistsAndChildModes() throws Exception {
		// Synchronizes the source itself, with no copy, and sets the mode for the items path: the
		// currency moves to the hub USD, and the item becomes new with no revision.
		DynamicEntity src = newVpo("sync2");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(SynchronizationModel.KEY_DOC_HEADER, SynchronizationModel.MODE_SKIP_SYNC_CREATE_NEW);
		params.put(SynchronizationModel.DELIVERY_TYPE, SynchronizationModel.TYPE_CROSS_DOMAIN_DELIVERY);
		params.put("Vpo.items", SynchronizationModel.MODE_SKIP_SYNC_CREATE_NEW);
		DynamicEntity synced = SynchronizationModel.synchronizeDocument(src, "syncHub", params);
		assertEquals(hubUsd.getId(), synced.getEntity("currency").getId());
		DynamicEntity item = synced.getEntityCollection("items").iterator().next();
		assertTrue(item.isNewEntity());
		assertNull(item.getRevision());
	}

	@Test
	public void statusSyncRaisesTheRecipientVersion() throws Exception {
		DynamicEntity src = newVpo("sync3");
		// no recipient copy yet: there is nothing to update
		SynchronizationModel.synchronizeDocumentStatus(src, "syncHub", "status");
		assertNull(recipient("VPO-sync3"));
		DynamicEntityModel.saveEntity(deliver(src, SynchronizationModel.MODE_SKIP_SYNC_CREATE_NEW));
		src.put("status", "confirmed");
		// Once a copy exists, a status sync writes the new status into it and raises its version
		// from 1 to 2.
		SynchronizationModel.synchronizeDocumentStatus(src, "syncHub", "status");
		DynamicEntity recipient = recipient("VPO-sync3");
		assertEquals("confirmed", recipient.get("status"));
		assertEquals(Long.valueOf(2), recipient.getVersion());
	}

	@Test
	public void deliveryCopyKeepsItsCodelist() throws Exception {
		// The delivery copy keeps its currency reference, so cross-domain sync can still remap it
		// to the hub USD.
		assertEquals(hubUsd.getId(), crossDomain(newVpo("sync4")).getEntity("currency").getId());
	}

	@Test
	public void selectionsPointAtTheTargetDomain() throws Exception {
		// Four selections, read back in list order: the root USD becomes the hub USD; the FreeText
		// in "/" is copied into "syncHub" while the original stays in "/"; the Vpo in "/" with
		// custText1 "sync5" maps to hubDoc, saved in "syncHub" with the same text; the Vendor
		// selection is left unmodified.
		DynamicEntity hubDoc = saved(DynamicEntityModel.createDefaultEntity("Vpo"), "custText1", "sync5", "syncHub");
		DynamicEntity text = saved(DynamicEntityModel.createDynamicEntity("FreeText"), "content", "sync5", "/");
		List<DynamicEntity> selections = new ArrayList<DynamicEntity>();
		for (DynamicEntity ref : Arrays.asList(rootUsd, text, saved(DynamicEntityModel.createDefaultEntity("Vpo"),
				"custText1", "sync5", "/"), saved(DynamicEntityModel.createDefaultEntity("Vendor"), "name", "no refNo", "/"))) {
			DynamicEntity selection = DynamicEntityModel.createDynamicEntity("SelectionField");
			selection.put("ref", ref);
			selection.put("refEntity", ref.getEntityName());
			selections.add(selection);
		}
		DynamicEntity src = saved(DynamicEntityModel.createDefaultEntity("Vpo"), "custSelection1", selections, "/");
		// Reloading the full source makes the selections carry their stored references before the
		// sync.
		Iterator<DynamicEntity> synced = crossDomain(DynamicEntityModel.getFullEntity("Vpo", src.getId()))
				.getEntityCollection("custSelection1").iterator();
		assertEquals(hubUsd.getId(), synced.next().getEntity("ref").getId());
		String hubTextId = synced.next().getEntity("ref").getId();
		assertEquals("syncHub", DynamicEntityModel.findUniqueEntityBy("FreeText", "id", hubTextId, false).getDomainId());
		assertEquals("/", DynamicEntityModel.findUniqueEntityBy("FreeText", "id", text.getId(), false).getDomainId());
		assertEquals(hubDoc.getId(), synced.next().getEntity("ref").getId());
		assertFalse(synced.next().isFullEntityModified());
	}
}
