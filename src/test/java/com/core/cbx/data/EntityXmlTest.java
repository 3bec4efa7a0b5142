/*
 * Checks the XML form of dynamic entities: writing with getEntityAsXml, toFullXml and toLightXml,
 * reading back with toDynamicEntity for an entity name and version 1, validation against the
 * generated schema, and the error raised for an element the schema lacks. Round trips are judged
 * by equals, so each field kind must come back with the same value. When the XML describes an
 * entity already stored, reading it merges the XML over the stored row and marks only changed
 * fields as modified.
 */
package com.core.cbx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityXmlTest {

	/**
	 * Both full and light output must start with exactly this declaration.
	 */
	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

	@BeforeClass
	public static void start() throws Exception {
		DbTestSupport.start();
	}

	@Test
	public void writeReadAndMergeWithDatabaseRow() throws Exception {
		DynamicEntity vpo = DbTestSupport.newVpo("xmlA", "i1", "i2");
		// An unsaved Vpo written and read back is equal to the source and is still marked new.
		DynamicEntity back = DynamicEntityModel.toDynamicEntity("Vpo", 1, DynamicEntityModel.getEntityAsXml(vpo));
		assertEquals(vpo, back);
		assertTrue(back.isNewEntity());

		// After save and reload, only custText2 differs from the row, so the merged entity lists
		// custText2 as modified but not createdOn, and keeps both items.
		DynamicEntityModel.saveEntity(vpo);
		DynamicEntity loaded = DynamicEntityModel.getFullEntity("Vpo", vpo.getId());
		loaded.put("custText2", "changed");
		DynamicEntity merged = DynamicEntityModel.toDynamicEntity("Vpo", 1, DynamicEntityModel.getEntityAsXml(loaded));
		assertTrue(merged.getModifiedValueMap().containsKey("custText2"));
		assertFalse(merged.getModifiedValueMap().containsKey("createdOn"));
		assertEquals(2, merged.getEntityCollection("items").size());

		// An element missing from the XML keeps the stored value: dropping the custText1 element
		// still reads back "xmlA" from the row.
		String withoutText1 = DynamicEntityModel.getEntityAsXml(loaded).replace("<custText1>xmlA</custText1>", "");
		assertEquals("xmlA", DynamicEntityModel.toDynamicEntity("Vpo", 1, withoutText1).get("custText1"));
	}

	@Test
	public void everyFieldKindRoundTrips() throws Exception {
		// Covers a Long, a Boolean, an explicit null, a DateTime, a single reference and a
		// collection; the child's deleted state must also survive the round trip.
		DynamicEntity item = DynamicEntityModel.createDynamicEntity("VpoItem");
		item.put("internalSeqNo", 3L);
		item.put("isForReference", Boolean.TRUE);
		item.put("domainId", null);
		item.setDeletedEntity();
		DynamicEntity currency = DynamicEntityModel.createDynamicEntity("Codelist");
		currency.put("code", "EUR");
		DynamicEntity vpo = DynamicEntityModel.createDynamicEntity("Vpo");
		vpo.put("id", "x2");
		vpo.put("updatedOn", new DateTime(2024, 5, 1, 0, 0, 0));
		vpo.put("currency", currency);
		vpo.put("items", new ArrayList<DynamicEntity>(Arrays.asList(item)));

		DynamicEntity back = DynamicEntityModel.toDynamicEntity("Vpo", 1, DynamicEntityModel.getEntityAsXml(vpo));
		assertEquals(vpo, back);
		assertTrue(back.isNewEntity());
		assertTrue(back.getEntityCollection("items").iterator().next().isDeletedEntity());
	}

	@Test
	public void lightLeavesOutEmptyFieldsAndChildrensUnloadedReferences() throws Exception {
		DynamicEntity vpo = DbTestSupport.newVpo("xmlB", "i1");
		// An empty string is written as an empty element such as <custText2/>, as is the unset
		// parentId of the item.
		vpo.put("custText2", "");
		String full = DynamicEntityModel.toFullXml(vpo);
		String light = DynamicEntityModel.toLightXml(vpo);
		assertTrue(full.startsWith(DECLARATION) && light.startsWith(DECLARATION));
		assertTrue(full.contains("<custText2/>") && full.contains("<parentId/>"));
		// Light XML is exactly full XML with every attribute-free empty element removed.
		assertEquals(light, full.replaceAll("<\\w+/>", ""));
		assertTrue(DynamicEntityModel.validateEntityXml("Vpo", 1, full));

		// Unloaded proxies: the top-level currency proxy is still written, but the proxy inside a
		// child selection (ref) is left out, and writing never loads it.
		DynamicRefEntityProxy unloaded = new DynamicRefEntityProxy("Codelist", "c0");
		DynamicEntity selection = DynamicEntityModel.createDynamicEntity("SelectionField");
		selection.put("ref", unloaded);
		vpo.put("currency", new DynamicRefEntityProxy("Codelist", "c1"));
		vpo.put("custSelection1", new ArrayList<DynamicEntity>(Arrays.asList(selection)));
		light = DynamicEntityModel.toLightXml(vpo);
		assertTrue(light.contains("<currency>") && light.contains("<SelectionField"));
		assertFalse(light.contains("<ref>"));
		assertFalse(unloaded.isProxyInitialized());
	}

	@Test
	public void childEntityReadsBackFromItsOwnXml() throws Exception {
		// A child entity is written and read back alone under its own entity name.
		DynamicEntity item = DbTestSupport.newVpo("xmlC", "i1").getEntityCollection("items").iterator().next();
		assertEquals(item, DynamicEntityModel.toDynamicEntity("VpoItem", 1, DynamicEntityModel.getEntityAsXml(item)));
	}

	@Test
	public void unknownElementFailsValidation() throws Exception {
		// An element the schema lacks makes validation return false, and reading the same XML
		// raises DataException with id "030004".
		String xml = "<Vpo entityVersion=\"1\" state=\"new\"><custText1>a</custText1><unknown/></Vpo>";
		assertFalse(DynamicEntityModel.validateEntityXml("Vpo", 1, xml));
		try {
			DynamicEntityModel.toDynamicEntity("Vpo", 1, xml);
			fail();
		} catch (DataException e) {
			assertEquals("030004", e.getId());
		}
		// The same String instance comes back for VpoItem, so one schema document covers both
		// entity names.
		String schema = DynamicEntityModel.getEntitySchema("Vpo", 1);
		assertTrue(schema.contains("<xs:element name=\"Vpo\""));
		assertSame(schema, DynamicEntityModel.getEntitySchema("VpoItem", 1));
	}
}
