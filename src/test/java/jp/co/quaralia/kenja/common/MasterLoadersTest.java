/*
 * Loads holidays, facilities, the school master and the lesson-count settings from inserted rows.
 * It then checks the category's registries and the ControlMaster from StandInDatabase. The rows
 * assume cm covers fiscal year 2020.
 */
package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.date;
import static jp.co.quaralia.kenja.common.TestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import jp.co.quaralia.kenja.common.dao.query.DaoFacility;
import jp.co.quaralia.kenja.common.dao.query.DaoHoliday;
import jp.co.quaralia.kenja.common.dao.query.DaoLessonCount;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.Holiday;
import jp.co.quaralia.kenja.common.domain.LessonCount;
import jp.co.quaralia.kenja.common.domain.SchoolMaster;

import org.junit.Test;

/** Jobs: load holidays, facilities, the school master and the lesson-count settings. */
public class MasterLoadersTest extends StandInDatabase {

	/**
	 * The fiscal year here runs from 2020-04-01 to 2021-03-31. The dates just outside it on each
	 * side are expected to be dropped, leaving 2 holidays.
	 */
	@Test
	public void holidaysOfTheFiscalYearOnly() throws Exception {
		final String sql = "insert into HOLIDAY_MST (HOLIDAY, REMARK) values (?, ?)";
		exec(conn, sql, date("2020-03-31"), "FY2019");
		exec(conn, sql, date("2020-04-29"), "昭和の日");
		exec(conn, sql, date("2021-03-20"), "春分の日");
		exec(conn, sql, date("2021-04-01"), "FY2021");
		DaoHoliday.getInstance().load(conn, cm);
		assertEquals(2, Holiday.size(cat));
		assertEquals("春分の日", Holiday.getInstance(cat, date("2021-03-20")).getRemark());
		assertNull(Holiday.getInstance(cat, date("2020-03-31")));
	}

	@Test
	public void facilitiesWithTheirCapacity() throws Exception {
		final String sql = "insert into V_FACILITY_MST (YEAR, FACCD, FACILITYABBV, CHR_CAPACITY) values (?, ?, ?, ?)";
		exec(conn, sql, "2020", "0101", "理科室", new Integer(40));
		// A null capacity is expected to read as 0, and the 2019 row to be left out, so the size
		// is 2.
		exec(conn, sql, "2020", "0102", "体育館", null);
		exec(conn, sql, "2019", "0103", "旧館", new Integer(10));
		DaoFacility.getInstance().load(conn, cm);
		assertEquals(2, Facility.size(cat));
		assertEquals(40, Facility.getInstance(cat, "0101").getChairCapacity());
		assertEquals(0, Facility.getInstance(cat, "0102").getChairCapacity());
		assertEquals("0101:理科室", Facility.getInstance(cat, "0101").getUniqueName());
	}

	@Test
	public void lessonCountLoadsTheSchoolMasterFirst() throws Exception {
		// DaoLessonCount is expected to put a SchoolMaster built from SCHOOL_MST onto cm. The
		// V_SCHOOL_MST flags are then read into it.
		exec(conn, "insert into SCHOOL_MST (YEAR, ABSENT_COV, ABSENT_COV_LATE) values ('2020', '3', 3)");
		exec(conn, "insert into V_SCHOOL_MST (YEAR, SEM_OFFDAYS, SUB_OFFDAYS, SUB_ABSENT, SUB_MOURNING,"
				+ " SUB_SUSPEND, SUB_VIRUS, JUGYOU_JISU_FLG, RISYU_BUNSI, RISYU_BUNBO, SYUTOKU_BUNSI,"
				+ " SYUTOKU_BUNBO, JITU_JIFUN, JITU_SYUSU, AMARI_KURIAGE)"
				+ " values ('2020', '1', '0', '0', '0', '0', '0', '2', 1, 3, 2, 3, 50, 35, '2')");
		DaoLessonCount.getInstance().load(conn, cm);
		final SchoolMaster sm = cm.getSchoolMaster();
		assertNotNull(sm);
		assertEquals(SchoolMaster.AbsentConv.SEMESTER_F, sm.getAbsentConv());
		// A delta of 0 requires the conversion of {5, 4, 2} to give exactly 3.5.
		assertEquals(3.5, sm.conv(new int[] {5, 4, 2}), 0);
		final LessonCount lc = sm.getAbsentFlag();
		// JUGYOU_JISU_FLG '2' is expected to map to JUGYOU_JISU_FLG_JITU, and RISYU_BUNBO 3 to
		// come through unchanged.
		assertEquals(LessonCount.JUGYOU_JISU_FLG_JITU, lc.getJugyouJisuFlg());
		assertEquals(true, lc.offdaysIsKesseki());
		assertEquals(false, lc.absentIsKekka());
		assertEquals(3, lc.getRisyuBunbo());
	}
}
