/*
 * Keeps a three-dimensional grid of schedules and shows it as a flat table. Day is x, period
 * within the day is y, and row object (staff) is z. A table column packs day and period together,
 * and a table row is z. Public methods turn dates, periods, staff, chairs or row/column pairs into
 * x, y and z, then call the inherited grid operations (get, set, swap, delete, bulk copy, move and
 * swap). Assignment places a schedule in the cell of each of its staff. Exam schedules can share a
 * cell inside an ExamUsualSchedule container; any other collision is logged and kept in that row's
 * error list. Every date is turned into an x offset from getStartDate().
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scheduleの行と時限
 */
public final class ScheduleMatrix
extends ScheduleMatrixCore
implements ScheduleMatrixView
{
    /** logging */
    private static final Log log = LogFactory.getLog(ScheduleMatrix.class);

    /**
     * @param category
     * @param attribute
     * @param days
     * @param start
     * @param end
     */
    private ScheduleMatrix(
            MyEnum.Category category, BasicScheduleHeader attribute,
            KenjaDate[] days, KenjaDate start, KenjaDate end) {
        // Rows come from Staff.getEnumList(category), so the z axis is that category's staff list
        // in that order; start and end are passed separately from the days array.
        super(category, attribute, days, start, end, Staff.getEnumList(category));
    }

    /**
     * @param category
     * @param attribute
     * @param days
     */
    public ScheduleMatrix(
            MyEnum.Category category, BasicScheduleHeader attribute,
            KenjaDate[] days) {
        // Start and end default to the first and last elements of days, so an empty array fails
        // here with ArrayIndexOutOfBoundsException.
        this(category, attribute, days, days[0], days[days.length - 1]);
    }

    /**
     * @param category
     * @param days
     * @param start
     * @param end
     */
    public ScheduleMatrix(
            MyEnum.Category category,
            KenjaDate[] days, KenjaDate start, KenjaDate end) {
        // Builds the matrix with no header attribute (null) and with the given start and end.
        this(category, null, days, start, end);
    }

    /**
     * @param category
     * @param days
     */
    public ScheduleMatrix(
            MyEnum.Category category,
            KenjaDate[] days) {
        // Uses both defaults: no header attribute, and start and end taken from the ends of days,
        // which must therefore be non-empty.
        this(category, null, days, days[0], days[days.length - 1]);
    }

    /**
     * カラムからＸインデックス算出
     * @param column カラム
     * @param category
     * @return Ｘインデックス
     */
    private static int x(int column, MyEnum.Category category) {
        // A column packs day and period as x * periodsPerDay + y. With 6 periods a day, column 14
        // gives 14 / 6 = 2, the third day.
        return column / Period.size(category);
    }

    /**
     * カラムからｙインデックス算出
     * @param column
     * @param category
     * @return
     */
    private static int y(int column, MyEnum.Category category) {
        // The remainder is the period index within the day; column 14 with 6 periods gives 14 % 6
        // = 2.
        return column % Period.size(category);
    }

    /**
     * カラムからＸインデックス算出
     * @param column
     * @return
     */
    private int x(int column) {
        // Instance form using the category fixed at construction, so every column conversion in
        // this matrix uses the same period count.
        return x(column, _category);
    }

    /**
     * カラムからｙインデックス算出
     * @param column
     * @return
     */
    private int y(int column) {
        return y(column, _category);
    }

    /**
     * Returns this same instance.
     */
    public ScheduleMatrix getScheduleMatrix() {
        return this;
    }

    /**
     * 列数(日数×時限数)
     */
    public int getColumnCount() {
        // Each day contributes one column per period; for example 5 days with 6 periods each give
        // 30 columns.
        return _xlen * _ylen;
    }

    /**
     * 行数
     */
    public int getRowCount() {
        // One row per row object on the z axis.
        return _zlen;
    }

    /**
     * 指定された日付時限に割り当てられている職員を取得する(担当以外)
     * @param date 日付
     * @param period 時限
     * @param chair 講座(担当以外を調べる)
     * @return
     */
    public Set getAssignedStaffs(KenjaDate date, Period period, Chair chair) {
        // Collects the row objects whose cell at this date and period is not blank and holds a
        // schedule of a different chair. The Set collapses duplicates.
        Set set = new HashSet();
        int x = ScheduleUtils.x(getStartDate(), date);
        int y = ScheduleUtils.y(period);
        for (int z = 0; z < zlen(); z++) {
            Schedule schedule = get(x, y, z);
            if (ScheduleUtils.isBlank(schedule)) {
                continue;
            }
            if (!schedule.getChair().equals(chair)) {
                // The row object at index z is the staff owning that row.
                set.add(getRowObjects().get(z));
            }
        }
        return set;
    }

    /**
     * カラムを日付に変換
     * @param column カラム
     * @return Date 日付
     */
    public KenjaDate columnToDate(int column) {
        // An out-of-range column produces an x past the end of getDays() and throws.
        int x = x(column);
        return getDays()[x];
    }

    /**
     * カラムを時限に変換
     * @param column カラム
     * @return Period 時限
     */
    public Period columnToPeriod(int column) {
        int y = y(column);
        // The period is looked up by its index within the day for this matrix's category.
        return Period.getInstanceByIndex(_category, y);
    }

    /**
     * スケジュールをカラムに変換
     * @param schedule スケジュール
     * @return カラム
     */
    public int toColumn(Schedule schedule) {
        // Uses the date's and period's own getIndex values, not the start-date offset that
        // ScheduleUtils.x computes in the other methods.
        return toColumn(schedule.getDate().getIndex(), schedule.getPeriod().getIndex());
    }

    /**
     * <p>
     *  スケジュールを割り振る
     *  <p>
     *  指定されたスケジュールの日付時限において、スケジュールの職員ごとに
     *  セルが空の場合はスケジュールをセルに設定し、
     *  空でない場合は警告を出してエラーとして登録する
     * </p>
     *
     * @param schedule
     */
    private void assign0(Schedule schedule) {
        // The cell is located from the schedule's own date and period, relative to the matrix
        // start date.
        KenjaDate date = schedule.getDate();
        Period period = schedule.getPeriod();
        int x = ScheduleUtils.x(getStartDate(), date);
        int y = ScheduleUtils.y(period);
        Set staffs = schedule.getStaffs();
        for (Iterator it = staffs.iterator(); it.hasNext();) {
            Staff staff = (Staff) it.next();
            // Each staff has its own row, so a schedule with three staff can occupy three cells in
            // the same column.
            int z = z(staff);
            Schedule another = get(x, y, z);
            // Only a blank cell receives the schedule; an occupied cell keeps its current content.
            if (ScheduleUtils.isBlank(another)) {
                set(z, schedule);
            } else {
                // Both chair codes go into the warning so the two competing schedules can be
                // identified.
                String c1 = schedule.getChair().getCode();
                String c2 = another.getChair().getCode();
                log.warn(new StringBuffer()
                    .append("コマへの読み込みが複数ある:")
                    .append(date)
                    .append("/")
                    .append(period)
                    .append("/職員=")
                    .append(staff.getCode())
                    .append("/講座=")
                    .append(c1)
                    .append("/講座=")
                    .append(c2)
                    .toString()
                );
                // The rejected schedule is not dropped; it is kept in the error list for that row
                // and cell, which getForAttend searches later.
                addError(z, schedule);
            }
        }
    }

    /**
     * @param staff
     * @param usual
     * @param another
     * @return 設定または追加できたか
     */
    private boolean setForExam(Staff staff, UsualSchedule usual, Schedule another) {
        // A blank cell gets a new ExamUsualSchedule container wrapping the usual schedule, so
        // later exams for the same cell can join it.
        if (ScheduleUtils.isBlank(another)) {
            ExamUsualSchedule exam = new ExamUsualSchedule(usual);
            set(z(staff), exam);
            return true;
        } else if (another instanceof ExamUsualSchedule) {
            ExamUsualSchedule exam = (ExamUsualSchedule) another;
            // The cell already holds an exam container, so the result is whatever addExam reports
            // for adding this schedule.
            return exam.addExam(usual);
        } else {
            // 通常の授業で割り当て済みの場合
                return false;
        }

    }

    /**
     * <p>
     *  考査授業を割り振る
     *  <p>
     *  指定された通常授業の日付時限において、職員ごとに
     *  セルが空または考査の場合は考査として設定し、
     *  それ以外の場合は警告を出してエラーとして登録する
     * </p>
     * @param usual 通常授業オブジェクト
     */
    private void assign0Exam(UsualSchedule usual) {
        // Same per-staff walk as assign0, but an exam may share a cell with other exams.
        KenjaDate date = usual.getDate();
        Period period = usual.getPeriod();
        int x = ScheduleUtils.x(getStartDate(), date);
        int y = ScheduleUtils.y(period);
        Set staffs = usual.getStaffs();
        for (Iterator it = staffs.iterator(); it.hasNext();) {
            Staff staff = (Staff) it.next();
            int z = z(staff);
            Schedule another = get(x, y, z);
            // Blank cells and exam containers both go to setForExam; its boolean result is not
            // used here.
            if (ScheduleUtils.isBlank(another) || another instanceof ExamUsualSchedule) {
                setForExam(staff, usual, another);
            } else {
                String c1 = usual.getChair().getCode();
                String c2 = another.getChair().getCode();
                log.warn(new StringBuffer()
                    .append("コマへの読み込みが複数ある:")
                    .append(date)
                    .append("/")
                    .append(period)
                    .append("/職員=")
                    .append(staff.getCode())
                    .append("/講座=")
                    .append(c1)
                    .append("/講座=")
                    .append(c2)
                    .toString()
                );
                // Only a regular class in the cell counts as a collision; the exam is kept in that
                // row's error list.
                addError(z, usual);
            }
        }
    }

    /**
     * スケジュールを割り振る
     * @param schedule スケジュール
     */
    public void assign(Schedule schedule) {
        // A null schedule is ignored.
        if (null == schedule) {
            return;
        } else if (schedule instanceof UsualSchedule) {
            // 通常授業か
            UsualSchedule usual = (UsualSchedule) schedule;
            // 考査か
            if (UsualSchedule.DataDiv.EXAM.equals(usual.getDataDiv())) {
                // Only usual schedules whose data division is EXAM take the exam path. Non-exam
                // usual schedules and every other Schedule type fall through to assign0.
                assign0Exam(usual);
                return;
            }
        }
        assign0(schedule);
    }

    /**
     * @param x
     * @param y
     * @param prevDataDiv
     * @param staff
     * @param schedule
     * @param rtn 割り付けた職員を追加するリスト
     * @return データ区分
     */
    private UsualSchedule.DataDiv assign(
            int x, int y, UsualSchedule.DataDiv prevDataDiv, Staff staff, Schedule schedule,
            List rtn) {
        // dataDiv0 carries the data division already seen in the batch; the caller passes it back
        // in for each staff.
        UsualSchedule.DataDiv dataDiv0 = prevDataDiv;
        int z = z(staff);
        // 通常授業か
        if (schedule instanceof UsualSchedule) {
            UsualSchedule usual = (UsualSchedule) schedule;
            UsualSchedule.DataDiv dataDiv = usual.getDataDiv();
            // The first usual schedule in the batch fixes the division for all later ones.
            if (null == dataDiv0) {
                dataDiv0 = dataDiv;
            } else if (!dataDiv0.equals(dataDiv)) {
                log.warn(new StringBuffer()
                    .append("データ区分が混在している:")
                    .append(dataDiv0)
                    .append(" != ")
                    .append(dataDiv)
                    .toString()
                );
                return dataDiv0;
            }
            // 考査か
            if (UsualSchedule.DataDiv.EXAM.equals(dataDiv)) {
                // An exam can join a blank cell or an exam container. If the cell holds a regular
                // class, control falls through to the plain set below.
                Schedule another = get(x, y, z);
                if (ScheduleUtils.isBlank(another) || another instanceof ExamUsualSchedule) {
                    // The staff is reported as assigned only if the exam was actually placed or
                    // added.
                    if (setForExam(staff, usual, another)) {
                        rtn.add(staff);
                    }
                    return dataDiv0;
                }
            }
        }
        set(z, schedule);
        // rtn receives the staff once per call, so one staff placed for several schedules appears
        // several times.
        rtn.add(staff);
        return dataDiv0;
    }

    /**
     * 指定された考査種別で、指定された講座が割り当て済みか
     * @param examItem 考査種別
     * @param target 講座
     * @return 割り当て済みならtrue
     */
    public boolean isAssigned(ExamItem examItem, Chair target) {
        // Null exam item or null chair means not assigned.
        if (null == examItem) {
            return false;
        }
        if (null == target) {
            return false;
        }
        // Scans every cell (days × periods × rows) and stops at the first match.
        for (int x = 0; x < _xlen; x++) {
            for (int y = 0; y < _ylen; y++) {
                for (int z = 0; z < _zlen; z++) {
                    Schedule sc = get(x, y, z);
                    if (ScheduleUtils.isBlank(sc)) {
                        continue;
                    }
                    // Only exam containers can hold exams of a given exam item.
                    if (!(sc instanceof ExamUsualSchedule)) {
                        continue;
                    }
                    ExamUsualSchedule exam = (ExamUsualSchedule) sc;
                    if (!examItem.equals(exam.getExamItem())) {
                        continue;
                    }
                    // A non-null result means the container holds this chair's schedule.
                    UsualSchedule usual = exam.getByChair(target);
                    if (null != usual) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 引数のschedulesをこのエリアに割り付ける。
     *
     * @param schedules
     *            <p>
     *            List&lt;Schedule&gt;
     *            <p>
     *            講座ごとのschedule,
     * @return List 割り付けた職員
     */
    public List assign(List schedules) {
        // A LinkedList is used because the same staff may be added more than once.
        List rtn = new LinkedList();
        // One data division is shared across the whole list. For example, if the first usual
        // schedule is EXAM, later non-exam usual schedules are logged and skipped.
        UsualSchedule.DataDiv dataDiv0 = null;
        for (Iterator it = schedules.iterator(); it.hasNext();) {
            // Null elements are skipped with a debug log; non-Schedule elements are skipped with a
            // warning.
            Object obj = it.next();
            if (null == obj) {
                log.debug("null");
                continue;
            } else if (!(obj instanceof Schedule)) {
                log.warn(new StringBuffer()
                    .append("時間割ではない:")
                    .append(obj.getClass().getName())
                    .toString()
                );
                continue;
            }
            Schedule schedule = (Schedule) obj;
            KenjaDate date = schedule.getDate();
            Period period = schedule.getPeriod();
            int x = ScheduleUtils.x(getStartDate(), date);
            int y = ScheduleUtils.y(period);
            // Staff come from the chair's REGULAR charge staff, not from schedule.getStaffs() as
            // in assign(Schedule).
            Set staffs = schedule.getChair().getStaffs(ChargeDiv.REGULAR);
            for (Iterator it2 = staffs.iterator(); it2.hasNext();) {
                Staff staff = (Staff) it2.next();
                // The returned division is fed into the next call, so the first division persists
                // across both loops.
                dataDiv0 = assign(x, y, dataDiv0, staff, schedule, rtn);
            }
        }
        return rtn;
    }

    /**
     * 職員を変更する
     * @param schedule 時間割
     * @param staffs 職員コレクション
     */
    public void assignStaffs(Schedule schedule, Collection staffs) {
        // An empty or null staff collection is refused with only a warning; the schedule is
        // unchanged.
        if (null == staffs || staffs.isEmpty()) {
            log.warn("職員はnullまたは空にはできません");
            return;
        }
        Collection currentStaffs = schedule.getStaffs();
        // isEqualCollection ignores order but counts duplicates, so the same staff in a different
        // order means no work.
        if (CollectionUtils.isEqualCollection(staffs, currentStaffs)) {
            return;
        }
        int x = ScheduleUtils.x(getStartDate(), schedule.getDate());
        int y = ScheduleUtils.y(schedule.getPeriod());
        // First clears every current staff's cell that holds this schedule, using equals rather
        // than identity.
        for (Iterator it = currentStaffs.iterator(); it.hasNext();) {
            Staff staff = (Staff) it.next();
            int z = z(staff);
            Schedule currentSchedule = get(x, y, z);
            // A cell holding something else is logged as an error and left as it is.
            if (null != currentSchedule && currentSchedule.equals(schedule)) {
                set(x, y, z, null);
                continue;
            }
            // ここに来るはずはない
            log.error(new StringBuffer()
                .append("ここに来るはずはない:")
                .append(currentSchedule)
                .toString()
            );
        }
        // Then places the schedule only into blank cells of the new staff; occupied cells are
        // logged and skipped.
        for (Iterator it = staffs.iterator(); it.hasNext();) {
            Staff staff = (Staff) it.next();
            int z = z(staff);
            Schedule old = get(x, y, z);
            if (null == old) {
                set(x, y, z, schedule);
                continue;
            }
            // ここに来るはずはない
            log.error(new StringBuffer()
                .append("ここに来るはずはない:")
                .append(old)
                .toString()
            );
        }
        // The schedule's staff, dirty mark and group staff are updated even if some cells were
        // skipped above.
        schedule.setStaffs(staffs);
        schedule.setDirty(Schedule.DirtyMark.EDITED);
        setGroupStaffs(schedule);
    }

    /**
     * @param row0
     * @param column0
     * @param row1
     * @param column1
     * @return
     */
    public List swap(int row0, int column0, int row1, int column1) {
        // Both cells are turned from row and column into x, y, z. With 6 periods a day, row 3,
        // column 8 becomes x=1, y=2, z=3.
        int x = x(column0);
        int y = y(column0);
        int z = row0;
        int x0 = x;
        int y0 = y;
        int z0 = z;
        x = x(column1);
        y = y(column1);
        z = row1;
        int x1 = x;
        int y1 = y;
        int z1 = z;
        return swap(x0, y0, z0, x1, y1, z1);
    }

    /**
     *
     * @param row
     * @param column
     * @return
     */
    public List delete(int row, int column) {
        // The single cell is located, and its content is passed to the two-argument delete.
        int x = x(column);
        int y = y(column);
        int z = row;
        return delete(get(x, y, z), true);
    }

    /**
     * 時間割を削除する(必要なら反対側の教科のものも)
     * @param withBrothers 兄弟の教科の同じ時限の時間割を削除するか
     * @param row0
     * @param column0
     * @param row1
     * @param column1
     */
    public void delete(boolean withBrothers, int row0, int column0, int row1, int column1) {
        // Min and max normalise the corners, so either corner can come first; both bounds are
        // inclusive.
        int r0 = Math.min(row0, row1);
        int c0 = Math.min(column0, column1);
        int r1 = Math.max(row0, row1);
        int c1 = Math.max(column0, column1);
        // Visits columns first and rows inside them. Blank cells are passed to delete as well, and
        // withBrothers goes with every cell.
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                int x = x(c);
                int y = y(c);
                int z = r;
                Schedule schedule = get(x, y, z);
                delete(schedule, true, withBrothers);
            }
        }
    }

    /**
     *
     * @param row
     * @param column
     * @param nth
     */
    public void deleteForExam(int row, int column, int nth) {
        // Converts the cell position; nth selects which entry of the cell's exam group to delete.
        int x = x(column);
        int y = y(column);
        int z = row;
        deleteForExam(x, y, z, nth);
    }

    /**
     * The row object is mapped to its z index; the date and period give x and y.
     */
    public Schedule get(KenjaDate date, Period period, RowObject rowObject) {
        int x = ScheduleUtils.x(getStartDate(), date);
        return get(x, ScheduleUtils.y(period), z(rowObject));
    }

    /**
     * 指定された日付、時限、講座のセルを取得する
     * @param date
     * @param period
     * @param chair
     * @return
     */
    public Schedule get(KenjaDate date, Period period, Chair chair) {
        // if:引数が不正だったらログ出す
        if (Chair.NULL == chair) {
            // Chair.NULL is compared by identity, so only that exact instance is rejected,
            // returning null with a warning.
            log.warn("講座コードはZERO以外を指定してください");
            return null;
        }
        int x = ScheduleUtils.x(getStartDate(), date);
        int y = ScheduleUtils.y(period);
        // x and y come from the date and period; the chair form of get finds the row.
        return get(x, y, chair);
    }



    /**(出欠専用)通常授業と考査の両方を対象にしたgetschedule
     * セルに無ければエラーとして登録されたものから探す
     * @param date
     * @param period
     * @param chair
     * @return
     */
    public Schedule getForAttend(KenjaDate date, Period period, Chair chair
    		) {
        // The normal cell lookup wins when it finds a schedule.
        Schedule sc = get(date,period,chair);
        if(null!=sc){
        	return sc;
        }
            // Otherwise every row's error list at this day and period is searched, because
            // colliding schedules were kept there by assign0 and assign0Exam.
            int x = ScheduleUtils.x(getStartDate(), date);
            int y = ScheduleUtils.y(period);
            Iterator it=getRowObjects().iterator();
            while(it.hasNext()){
                // Each row object is cast to Staff, so this fails if rows hold another RowObject
                // type.
                Staff staff=(Staff) it.next();
                int z = z(staff);
                List list = getErrorList(x, y, z);
                if (null == list || list.isEmpty()) {
            		continue;
            	}
            	Iterator itL=list.iterator();
            	while(itL.hasNext()){
            		Schedule scE=(Schedule) itL.next();
            		// The first error entry whose chair equals the requested chair is returned.
            		if(chair.equals(scE.getChair())){
                        return scE;
            		}
            	}
            }
        // null when neither the cells nor the error lists hold the chair.
        sc=null;
        return sc;
    }


    /**
     * 指定された日付、時限、HRのセルを取得する
     * @param date
     * @param period
     * @param homeRoom
     * @return
     */
    public List get(KenjaDate date, Period period, HomeRoom homeRoom) {
        // Collects schedules at this date and period whose chair includes the homeroom. A schedule
        // placed in several staff rows is added once per row.
        List list = new LinkedList();
        int x = ScheduleUtils.x(getStartDate(), date);
        int y = ScheduleUtils.y(period);
        for (int z = 0; z < zlen(); z++) {
            Schedule schedule = get(x, y, z);
            if (ScheduleUtils.isBlank(schedule)) {
                continue;
            }
            // Exam containers are opened, and each inner schedule is tested on its own chair.
            if (schedule instanceof ExamUsualSchedule) {
                ExamUsualSchedule exam = (ExamUsualSchedule) schedule;
                for (Iterator it = exam.getSchedules().iterator(); it.hasNext();) {
                    Schedule sc = (Schedule) it.next();
                    if (sc.getChair().getHomeRooms().contains(homeRoom)) {
                        list.add(sc);
                    }
                }
            } else if (schedule.getChair().getHomeRooms().contains(homeRoom)) {
                list.add(schedule);
            }
        }
        return list;
    }

    /**
     * 指定行列は空か
     * @param row
     * @param column
     * @return
     */
    public boolean isBlank(int row, int column) {
        // Converts row and column, then treats a blank cell as true.
        return ScheduleUtils.isBlank(get(row, column));
    }

    /**
     * 指定された行、列に割り当てられているSchedule
     * @param row
     * @param column
     * @return
     */
    public Schedule get(int row, int column) {
        int x = x(column);
        int y = y(column);
        int z = row;
        // Same conversion as elsewhere: the column is split into day and period, and the row is z.
        return get(x, y, z);
    }

    /**
     * 指定された列が編集可能か
     * @param row
     * @param column
     * @return
     */
    public boolean isEditable(int row, int column) {
        int x = x(column);
        int y = y(column);
        int z = row;
        Schedule sc = get(x, y, z);
        if (ScheduleUtils.isBlank(sc)) {
            // An empty cell is always editable; otherwise the decision is made for the schedule it
            // holds.
            return true;
        }
        return isEditable(sc);
    }

    /**
     * 指定されたスケジュールがこのエリア内に割り当て可能か
     * @param date
     * @param period
     * @param sa
     * @return
     */
    public boolean isAssignable(KenjaDate date, Period period, ScheduleAssignable sa) {
        int x = ScheduleUtils.x(getStartDate(), date);
        int y = ScheduleUtils.y(period);
        // ExamChairs use the looser exam rule, which accepts cells that already hold an exam
        // container.
        if (sa instanceof ExamChairs) {
            return isAssignableExam(x, y, sa);
        } else {
            return isAssignable(x, y, sa);
        }
    }

    /**
     * @param x
     * @param y
     * @param sa
     * @return
     */
    private boolean isAssignable(int x, int y, ScheduleAssignable sa) {
        // Every REGULAR staff of every chair must have a blank cell. The first occupied cell is
        // logged with its x,y,z and false is returned.
        for (Iterator it = sa.getChairs().iterator(); it.hasNext();) {
            Chair chair = (Chair) it.next();
            for (Iterator it2 = chair.getStaffs(ChargeDiv.REGULAR).iterator(); it2
                    .hasNext();) {
                Staff staff = (Staff) it2.next();
                int z = z(staff);
                Schedule sc = get(x, y, z);
                if (!ScheduleUtils.isBlank(sc)) {
                    log.info(new StringBuffer()
                        .append("割り当て不可:")
                        .append(x)
                        .append(",")
                        .append(y)
                        .append(",")
                        .append(z)
                        .toString()
                    );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param x
     * @param y
     * @param sa
     * @return
     */
    private boolean isAssignableExam(int x, int y, ScheduleAssignable sa) {
        for (Iterator it = sa.getChairs().iterator(); it.hasNext();) {
            Chair chair = (Chair) it.next();
            for (Iterator it2 = chair.getStaffs(ChargeDiv.REGULAR).iterator(); it2
                    .hasNext();) {
                Staff staff = (Staff) it2.next();
                int z = z(staff);
                Schedule sc = get(x, y, z);
                // Same walk as isAssignable, but an existing exam container does not block.
                if (!ScheduleUtils.isBlank(sc) && !(sc instanceof ExamUsualSchedule)) {
                    log.info(new StringBuffer()
                        .append("割り当て不可:")
                        .append(x)
                        .append(",")
                        .append(y)
                        .append(",")
                        .append(z)
                        .toString()
                    );
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * @param row0
     * @param column0
     * @param row1
     * @param column1
     * @return
     */
    public boolean isSwapable(int row0, int column0, int row1, int column1) {
        // Both cells are converted exactly as in swap, so the check and the swap use the same
        // coordinates.
        int x = x(column0);
        int y = y(column0);
        int z = row0;
        int x0 = x;
        int y0 = y;
        int z0 = z;
        x = x(column1);
        y = y(column1);
        z = row1;
        int x1 = x;
        int y1 = y;
        int z1 = row1;
        return isSwapable(x0, y0, z0, x1, y1, z1);
    }

    /**
     * インデックスとオブジェクトで更新
     * @param row
     * @param column
     * @param component
     */
    public boolean update(int row, int column, Object component) {
        // A null component is rejected before any conversion, returning false without touching the
        // grid.
        if (null == component) {
            return false;
        }
        int x = x(column);
        int y = y(column);
        int z = row;
        return update(x, y, z, component);
    }


    /**
     * 空白かをブロック内部で
     * @param date
     * @param periods
     * @return
     */
    public boolean isBulkBlank(KenjaDate date, Period[] periods)
    throws RollCalledFinishedException {
        // checkBulkEditable runs first; its RollCalledFinishedException reaches the caller, and
        // the blank check never runs.
        int x = ScheduleUtils.x(getStartDate(), date);
        int[] ys = ScheduleUtils.y(periods);
        checkBulkEditable(x, ys);
        return isBulkBlank(x, ys);
    }

    /**
     * @param fromDate コピー元
     * @param fromPeriods コピー元
     * @param toDate コピー先
     * @param toPeriods コピー先
     * @return コピーした時間割の数 0ベース
     */
    public int bulkCopy(
            KenjaDate fromDate, Period[] fromPeriods
            , KenjaDate toDate, Period[] toPeriods) {
        // Source and target days and periods become one x each with a y array. No editability
        // check is made here.
        int fromX = ScheduleUtils.x(getStartDate(), fromDate);
        int[] fromYs = ScheduleUtils.y(fromPeriods);
        int toX = ScheduleUtils.x(getStartDate(), toDate);
        int[] toYs = ScheduleUtils.y(toPeriods);

        return bulkCopy(fromX, fromYs, toX, toYs);
    }

    /**
     * @param fromDate 移動元
     * @param fromPeriods 移動元
     * @param toDate 移動先
     * @param toPeriods 移動先
     * @return 移動した時間割の数 0ベース　-1は移動できない
     */
    public int bulkMove(KenjaDate fromDate, Period[] fromPeriods
            , KenjaDate toDate, Period[] toPeriods) {
        // Only the source block is checked; if that check throws, -1 is returned and nothing
        // moves.
        int fromX = ScheduleUtils.x(getStartDate(), fromDate);
        int[] fromYs = ScheduleUtils.y(fromPeriods);
        int toX = ScheduleUtils.x(getStartDate(), toDate);
        int[] toYs = ScheduleUtils.y(toPeriods);

        try {
            checkBulkEditable(fromX, fromYs);
        } catch (RollCalledFinishedException e) {
            return -1;
        }
        return bulkMove(fromX, fromYs, toX, toYs);
    }

    /**
     * @param fromDate 入れ替え元
     * @param fromPeriods 入れ替え元
     * @param toDate 入れ替え先
     * @param toPeriods 入れ替え先
     * @return 入れ替えた時間割の数 0ベース　-1は入れ替えできない
     */
    public int bulkSwap(KenjaDate fromDate, Period[] fromPeriods
            , KenjaDate toDate, Period[] toPeriods) {
        int fromX = ScheduleUtils.x(getStartDate(), fromDate);
        int[] fromYs = ScheduleUtils.y(fromPeriods);
        int toX = ScheduleUtils.x(getStartDate(), toDate);
        int[] toYs = ScheduleUtils.y(toPeriods);

        // Both blocks must pass; a failure on either side returns -1 before any swap.
        try {
            checkBulkEditable(fromX, fromYs);
            checkBulkEditable(toX, toYs);
        } catch (RollCalledFinishedException e) {
            return -1;
        }
        return bulkSwap(fromX, fromYs, toX, toYs);
    }

    /**
     * 考査を通常授業に変換する
     * @param exam
     */
    public void toUsual(ExamUsualSchedule exam) {
        // The usual form is built first, because the exam is removed from the grid below.
        UsualSchedule usual = exam.toUsual();
        int x = ScheduleUtils.x(getStartDate(), exam.getDate());
        int y = ScheduleUtils.y(exam.getPeriod());
        // The row is that of the first staff returned by iterating the exam's staff;
        // CollectionUtils.get with index 0 takes the first iterated element.
        int z = z((RowObject) CollectionUtils.get(exam.getStaffs(),0));
        // nth 0 selects the first entry of the cell's exam group.
        int nth = 0;
        deleteForExam(x, y, z, nth);
        // The removed exam is marked DELETED, then the usual schedule is placed through
        // assign(Schedule), which picks its path from the data division.
        exam.setDirty(Schedule.DirtyMark.DELETED);
        assign(usual);
    }

    /**
     * 通常授業を考査授業に変換する
     * @param usual
     * @param examItem
     */
    public void toExam(UsualSchedule usual, ExamItem examItem) {
        // The exam version is built from the usual schedule before the original is deleted, then
        // placed through assign.
        UsualSchedule examSchedule = usual.toExam(examItem);
        delete(usual, false);
        assign(examSchedule);
    }

    /**
     * 指定範囲内に条件を満たす時間割があるか
     * @param pred 条件
     * @param row0
     * @param column0
     * @param row1
     * @param column1
     * @return
     */
    public boolean contains(Predicate pred, int row0, int column0, int row1, int column1) {
        // Same inclusive, corner-normalised rectangle as the range delete; returns on the first
        // match.
        int r0 = Math.min(row0, row1);
        int c0 = Math.min(column0, column1);
        int r1 = Math.max(row0, row1);
        int c1 = Math.max(column0, column1);
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                int x = x(c);
                int y = y(c);
                int z = r;
                Schedule schedule = get(x, y, z);
                // The predicate also receives cells that are blank, so it must handle whatever get
                // returns for an empty cell.
                if (pred.evaluate(schedule)) {
                    return true;
                }
            }
        }
        return false;
    }

}
