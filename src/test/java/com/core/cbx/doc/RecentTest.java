/*
 * Checks that Recent equality covers its constructor fields and its access time.
 */
package com.core.cbx.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.core.cbx.common.type.DateTime;

import org.junit.Test;

public class RecentTest {

	@Test
	public void equalOnlyWhenAllFieldsAndAccessTimeMatch() {
		Recent a = new Recent("vpo", "id1", 1, "VPO1", "desc");
		Recent b = new Recent("vpo", "id1", 1, "VPO1", "desc");
		DateTime t = DateTime.parseToDateTime("2024-01-02 03:04:05", null);
		a.setAccessTime(t);
		b.setAccessTime(t);
		assertEquals(a, b);
		b.setAccessTime(t.plusDays(1));
		assertNotEquals(a, b);

		Recent blank = new Recent();
		Recent other = new Recent();
		// Blank instances with the same access time are equal, while a filled one given that time
		// still differs.
		other.setAccessTime(blank.getAccessTime());
		assertEquals(blank, other);
		a.setAccessTime(blank.getAccessTime());
		assertNotEquals(blank, a);
	}
}
