/*
 * Registers periods and semesters per MyEnum.Category without any database. A category sees only
 * its own instances, and creating an existing code hands back the first instance.
 * KenjaReInitializer.runAll empties a category and leaves its old instances no longer alive.
 */
package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Semester;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.junit.Test;

/** Job: keep masters per category. */
public class MastersRegistryTest {

	@Test
	public void periodsAndSemestersAreKeptPerCategoryAndDropped() {
		final MyEnum.Category cat = new MyEnum.Category();
		final Period p1 = Period.create(cat, "1", "1校時", "1", false);
		final Period p2 = Period.create(cat, "2", "2校時", "2", false);
		final Period p10 = Period.create(cat, "10", "10校時", "10", true);
		// A repeated code returns the instance made first rather than a new one.
		assertSame(p2, Period.create(cat, "2", "other", "x", true));
		assertSame(p10, Period.getInstance(cat, "10"));
		// Indexes are zero-based in creation order, so index 2 is the third period, p10.
		assertSame(p10, Period.getInstanceByIndex(cat, 2));
		assertEquals(Arrays.asList(new Period[] {p1, p2, p10}), Period.getEnumList(cat));
		assertEquals(3, Period.size(cat));
		// display order, not code order: "10" comes after "2"
		assertTrue(p2.compareTo(p10) < 0);
		assertSame(p2, p1.next());
		assertNull(p10.next());
		assertNull(p1.previous());

		// The fixture's semesters are expected to make code 1 current and put the whole-year
		// semester at index 3. Semester 2 is expected to end on 2020-12-31.
		final ControlMaster cm = TestSupport.controlMaster(cat);
		assertEquals(1, cm.getCurrentSemester().getCode());
		assertEquals(3, Semester.throughTheYear(cat).getIndex());
		assertTrue(Semester.getInstance(cat, 2).isValidDate(date("2020-12-31")));
		assertFalse(Semester.getInstance(cat, 2).isValidDate(date("2021-01-01")));

		final MyEnum.Category other = new MyEnum.Category();
		assertNull(Period.getInstance(other, "1"));

		// After runAll the category holds no periods or semesters, and p1 reports that it is no
		// longer alive.
		KenjaReInitializer.runAll(cat);
		assertEquals(0, Period.size(cat));
		assertNull(Semester.getInstance(cat, 1));
		assertFalse(p1.isAlive());
	}
}
