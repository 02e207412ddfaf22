/*
 * Builds and holds a grid of Attendance cells with one row per student, sorted in natural order,
 * and one column per period of a category. getInstance gets students from the mode and the roster
 * map (chair to student list), builds an empty grid, then init places a temporary "seated"
 * Attendance wherever one of a student's chairs has a schedule in the ScheduleMatrix. Later calls
 * to assign replace only empty or temporary cells and keep cells whose chair does not match in a
 * separate error grid that is created on first use. setEditable marks cells editable around the
 * centre period, adopts petitions and records dirty periods per student in a map handed out
 * read-only. A shared NULL instance with no students and no grid stands for an empty result.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生徒×校時の出欠マトリクス。
 */
public final class AttendMatrix {

    private static final Log log = LogFactory.getLog(AttendMatrix.class);
    /**
     * Shared empty instance: _matrix2d is null, so every get returns null and assign, setAll and
     * clearAll change nothing.
     */
    private static final AttendMatrix NULL = new AttendMatrix();

    private final MyEnum.Category _category;
    private final AttendParameter.Value _value;

    private final KenjaDateImpl _date;
    private final Period _period;
    private final Attendance[][] _matrix2d;
    /**
     * Stays null until setError first needs it; clearAll sets it back to null.
     */
    private Attendance[][] _error2d;
    private final List _students;
    private final int _yLen;
    private final int _xLen;
    private final ScheduleMatrix _schMatrix;

    /**
     * key:Student -> values:HashSet{Period}
     */
    private final Map _dirtyPeriods;
    /**
     * Read-only view of _dirtyPeriods, so later additions show through it.
     */
    private final Map _unmodDirtyPeriods;

    /**
     * NULL生成用コンストラクタ
     */
    private AttendMatrix() {
        _category = MyEnum.Category.NULL;
        _value = null;

        _date = null;
        _period = null;
        _students = Collections.EMPTY_LIST;
        _xLen = 0;
        _yLen = 0;
        _matrix2d = null;
        _schMatrix = null;

        _dirtyPeriods = Collections.EMPTY_MAP;
        _unmodDirtyPeriods = _dirtyPeriods;
    }

    /**
     * コンストラクタ
     */
    private AttendMatrix(
        final MyEnum.Category category,
        final AttendParameter.Value value,
        final KenjaDateImpl date,
        final Period period,
        final Collection students,
        final ScheduleMatrix schMatrix
    ) {
        if (null == schMatrix) {
            throw new IllegalArgumentException("時間割マトリックスがnull");
        }
        _schMatrix = schMatrix;

        _category = category;
        _value = value;

        _date = date;
        _period = period;

        { // create student list
            // Copied and sorted so row order is the students' natural order; row(student) then
            // uses indexOf, which depends on Student.equals.
            List stuList = new ArrayList(students);
            Collections.sort(stuList);
            _students = Collections.unmodifiableList(stuList);
        }

        // column(period) uses period.getIndex() directly, so the category's period indexes must
        // run from 0 to _xLen - 1.
        _xLen = Period.size(category);
        _yLen = _students.size();
        _matrix2d = new Attendance[_yLen][_xLen];

        _dirtyPeriods = new HashMap();
        _unmodDirtyPeriods = Collections.unmodifiableMap(_dirtyPeriods);

        clearAll();

    }

    /**
     * NULLインスタンスを得る。which is immutable.
     */
    public static AttendMatrix getInstance() {
        return NULL;
    }

    /**
     * 出欠マトリクスオブジェクトを得る。
     * 空きマス有りの状態で生成される。
     */
    public static AttendMatrix getInstance(
            final MyEnum.Category category,
            final AttendParameter.Value value,
            final Map meibo,
            final ScheduleMatrix schMatrix
    ) {
        // The mode picks the students out of the roster; when none are left NULL is returned and
        // schMatrix is not checked.
        final Collection students = value.getMode().getStudents(meibo);
        if (null == students || students.isEmpty()) {
            return NULL;
        }
        final KenjaDateImpl date = value.getDate();
        final Period period = value.getPeriod();
        final AttendMatrix attendMatrix = new AttendMatrix(
                category,
                value,
                date,
                period,
                students,
                schMatrix
        );
        // Cells are filled only after construction, because init writes through set and row, which
        // need _students and _matrix2d in place.
        attendMatrix.init(schMatrix.toList(true), meibo);

        return attendMatrix;
    }

    /**
     * 日付を得る
     */
    public KenjaDateImpl getDate() {
        return _date;
    }

    /** 状態異常マスを得る。 */
    public Attendance getError(final int row, final int col) {
        if (null == _error2d) {
            return null;
        }
        // Negative indexes, which row and column return for an unknown student or a null period,
        // give null.
        if ((0 <= row) && (0 <= col)) {
            return _error2d[row][col];
        }
        return null;
    }

    /**
     * @see #getError
     */
    public Attendance get(final int row, final int col) {
        if (null == _matrix2d) {
            return null;
        }
        if ((0 <= row) && (0 <= col)) {
            return _matrix2d[row][col];
        }
        return null;
    }

    /**
     * 指定された生徒と校時の出欠データを得る。
     */
    public Attendance get(final Student student, final Period period) {
        return get(row(student), column(period));
    }

    /**
     * 指定された生徒の、中心点の校時の出欠データを得る。
     */
    public Attendance get(final Student student) {
        return get(row(student), column(getPeriod()));
    }

    /**
     * 列数を得る。
     */
    public int getColumnCount() {
        return _xLen;
    }

    /**
     * 行数を得る。（＝生徒数）
     */
    public int getRowCount() {
        return _yLen;
    }

    /**
     * 出欠割り当てをする。
     *
     * 1. 講座の無い個所への割り当ては無視される。<br>
     * 2. 講座が異なる場合は状態異常の出欠として保持する。<br>
     * 3. 勤怠・備考に変更が無い場合は何もしない。<br>
     */
    public void assign(
        final Student student,
        final Period period,
        final Chair chair,
        final Kintai kintai,
        final KintaiRemark remark,
        final String remarkText,
        final boolean isTemporally
    ) {
        final Attendance oldAttend = get(student, period);

        boolean isError = false;
        // No cell means the student had no scheduled chair at this period, so the data is logged
        // and dropped.
        if (null == oldAttend) {
            log.warn(new StringBuffer()
                .append("講座の無い個所に出欠データが存在。生徒=").append(student)
                .append(", 校時=").append(period)
                .toString()
            );
            return;
        } else if (oldAttend.getChair() != chair) {
            log.warn(new StringBuffer()
                .append("違う講座の出欠データが存在。生徒=").append(student)
                .append(", 校時=").append(period)
                .append(", 間違った講座=").append(chair)
                .append(", 正しい講座=").append(oldAttend.getChair())
                .toString()
            );
            isError = true;
        } else if (ObjectUtils.equals(oldAttend.getKintai(), kintai)
                && ObjectUtils.equals(oldAttend.getRemark(), remark)
                && StringUtils.equals(oldAttend.getRemarkText(), remarkText)
        ) {
            return;
        }

        final Attendance attend = createAttendance(
            student,
            period,
            chair,
            kintai,
            remark,
            remarkText,
            isTemporally
        );

        // Null when the ScheduleMatrix has no schedule for this chair and period; createAttendance
        // has already logged it.
        if (null == attend) {
            return;
        }

        // The normal path goes through set, which replaces only empty or temporary cells: after
        // init's temporary cell is replaced by a non-temporary assign, a second assign with a
        // different kintai is ignored.
        if (isError) {
            setError(student, period, attend);
        } else {
            set(student, period, attend);
        }
    }

    /**
     * 指定学生の校時ごとの出欠を取得する。
     */
    public Map getAttends(final Student student) {
        final Map rtn = new HashMap();

        final int row = this.row(student);
        // An unknown student gives null rather than an empty map; otherwise every column gets an
        // entry, with a null value where no chair is scheduled.
        if (0 > row) {
            return null;
        }
        for (int column = 0; column < _matrix2d[row].length; column++) {
            final Period period = Period.getInstanceByIndex(_category, column);
            rtn.put(period, get(row, column));
        }
        return rtn;
    }

    /**
     * 対応する学生リストを得る。
     * which is immutable.
     */
    public Collection getStudents() {
        return _students;
    }

    /**
     * 行番から対応する学生を得る。
     */
    public Student getStudent(final int row) {
        if ((0 <= row) && (row < _students.size())) {
            return (Student) _students.get(row);
        }
        return null;
    }

    /**
     * 指定校時の学生全員の出欠マスに対し、一括更新をかける。
     */
    public void setAll(final Period period, final Kintai kintai, final KenjaPermission permission) {

        if (null == _matrix2d) {
            return;
        }
        // With write permission every student's cell is changed; otherwise only students active on
        // the matrix date are. The Attendance objects are changed in place, so set's temporary
        // check does not apply.
        final boolean isWritable = permission.isWritable();
        for (int row = 0; row < _matrix2d.length; row++) {
            final Attendance attend = get(row, column(period));
            if (null == attend) {
                continue;
            }

            final Student student = attend.getStudent();
            if (isWritable || student.isActive(_date)) {
                attend.setKintai(kintai);
            }
        }
    }

    /**
     * 出欠マスと状態異常マスのデータをすべて消去する。
     */
    public void clearAll() {
        // Writes null directly through the raw setter, skipping the temporary check that the
        // student-keyed set applies.
        if (null != _matrix2d) {
            for (int row = 0; row < _matrix2d.length; row++) {
                for (int column = 0; column < _matrix2d[row].length; column++) {
                    set(row, column, null);
                }
            }
        }

        if (null != _error2d) {
            for (int row = 0; row < _error2d.length; row++) {
                for (int column = 0; column < _error2d[row].length; column++) {
                    _error2d[row][column] = null;
                }
            }
            _error2d = null;
        }
    }

    /**
     * エラーマスに対し、出欠データを設定する。（追加のみ）
     */
    private void setError(final Student student, final Period period, final Attendance attendance) {
        if (null == _error2d) {
            // Created with the same size as the main grid so the same row and column indexes
            // address it.
            _error2d = new Attendance[_yLen][_xLen];
        }
        // Indexes are not checked here; assign calls this only after get found a cell, which
        // proves both are in range.
        final int row = this.row(student);
        final int col = this.column(period);
        _error2d[row][col] = attendance;
    }

    /**
     * 出欠マスに対して編集可能マークをかける。
     */
    public void setEditable(
            final AttendParameter.Value value,
            final ScheduleMatrix schMatrix,
            final Staff staff,
            final KenjaPermission permission
    ) {
        // Null or home-room mode marks only the centre period, with no staff or permission check.
        if (value.getMode().isNullMode() || value.getMode().isHomeRoomMode()) {
            fillEditables(value.getPeriod());
        } else {
            final Chair chair = value.getMode().getChair();
            final KenjaDateImpl date = value.getDate();
            final boolean enabledPermission = isEnabledPermission(permission);

            { // selected ... upper
                // Walks forward from the centre period and stops at the first period with no
                // schedule for the chair or with no right to edit, so only an unbroken block is
                // marked. Example: centre 3, period 4 scheduled, period 5 not: 3 and 4 are
                // editable and 6 is not, even if it has the chair.
                for (Period period = value.getPeriod(); null != period; period = period.next()) {
                    final Schedule sch = schMatrix.getForAttend(date, period, chair);
                    if (null == sch) {
                        break;
                    }
                    if (enabledPermission || isContinuance(sch, staff, period)) {
                        fillEditables(period);
                    } else {
                        break;
                    }
                }
            }

            { // selected ... lower
                // Same walk backwards, starting one before the centre so the centre is not handled
                // twice.
                for (
                    Period period = value.getPeriod().previous();
                    null != period;
                    period = period.previous()
                ) {
                    final Schedule sch = schMatrix.getForAttend(date, period, chair);
                    if (null == sch) {
                        break;
                    }
                    if (enabledPermission || isContinuance(sch, staff, period)) {
                        fillEditables(period);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * 実操作権限有効の判定フレーム
     */
    private boolean isEnabledPermission(final KenjaPermission permission) {
        // True when the permission is at or before RESTRICTED_WRITABLE in the enum's compareTo
        // order; such a permission skips the staff check in setEditable.
        if (KenjaPermission.RESTRICTED_WRITABLE.compareTo(permission) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * データのある出欠マスに対して編集可能にマークする。
     */
    private void fillEditables(final Period period) {
        for (final Iterator it = _students.iterator(); it.hasNext();) {
            final Student student = (Student) it.next();
            final Attendance attendance = get(student, period);
            if (null == attendance) {
                continue; // 時間割から抜けている部分はある
            }
            // Students that are not countable keep non-editable cells and have no petition
            // adopted.
            if (!student.isCountable()) {
                continue; // 事前条件
            }

            attendance.setEditable(true);

            { // 申請の即時反映
                attendance.adoptPetition();
                if (attendance.hasPetition()) {
                    // Recorded only if createDirtyPetitionListAt registered this student
                    // beforehand; otherwise addDirtyPetition ignores it.
                    this.addDirtyPetition(student, period);
                }
            }
        }
    }


    /**
     * 職員が時間割または講座の副担当であるかを判定する。
     */
    private boolean isContinuance(final Schedule sch, final Staff staff, final Period period) {
        if (null == sch) {
            return false;
        }

        {
            // The staff member passes if they are on the schedule itself or are a vice staff of
            // the schedule's chair.
            if (
                   !sch.getStaffs().contains(staff)
                && !sch.getChair().getStaffs(ChargeDiv.VICE).contains(staff)
            ) {
                return false;
            }

        }
        return true;
    }

    /**
     * 中心点の校時を得る。
     */
    public Period getPeriod() {
        return _period;
    }

    /**
     * 指定した校時の講座を得る。
     */
    public Collection getChairs(final Period period) {
        // A TreeSet, so the chairs come back sorted and without duplicates.
        final Collection rtn = new TreeSet();
        for (int row = 0; row < _yLen; row++) {
            final Attendance attendance = get(row, period.getIndex());
            if (null == attendance) {
                continue;
            }
            rtn.add(attendance.getChair());
        }
        return rtn;
    }

    /**
     * 講座の校時マップを得る (編集可能セルのみ)。
     */
    public MultiMap getChairPeriodMM0() {
        final MultiMap rtn = new MultiHashMap(); // map of chairs
        for (int row = 0; row < _yLen; row++) {
            for (int col = 0; col < _xLen; col++) {
                final Attendance attendance = get(row, col);
                if (null == attendance) {
                    continue;
                }
                if (!attendance.isEditable()) {
                    continue; // NOTE 編集可能なセルのみ対象
                }

                final Period period = attendance.getPeriod();
                final Chair chair = attendance.getChair();
                final Collection coll = (Collection) rtn.get(chair);

                // MultiHashMap keeps duplicate values under one key, so each period is added only
                // once per chair.
                if ((null != coll) && coll.contains(period)) {
                    continue;
                }
                rtn.put(chair, period);
            }
        }
        return rtn;
    }

    /**
     * 講座の校時マップを得る (中心点の校時のセル、特別校時の場合は編集済みのセルも)。
     */
    public MultiMap getChairPeriodMM() {
        final MultiMap rtn = new MultiHashMap(); // map of chairs
        for (int row = 0; row < _yLen; row++) {
            for (int col = 0; col < _xLen; col++) {
                final Attendance attendance = get(row, col);
                if (null == attendance) {
                    continue;
                }

                final Period period = attendance.getPeriod();
                final Attendance.DirtyMark mark = attendance.getDirtyMark();

                boolean flag = false;
                // The centre period always counts; other periods count only when the centre period
                // is special and the cell is marked EDITED.
                if (period.equals(_period)) {
                    flag = true;
                } else if (_period.isSpecial() && (Attendance.DirtyMark.EDITED.equals(mark))) {
                    flag = true;
                }
                if (flag) {
                    final Chair chair = attendance.getChair();
                    final Collection coll = (Collection) rtn.get(chair);
                    if ((null != coll) && coll.contains(period)) {
                        continue;
                    }

                    rtn.put(chair, period);
                }
            }
        }
        return rtn;
    }

    /**
     * 全ての出欠データをリストに変換し、リターンする。
     */
    public List toList() {
        // Cells come out row by row, in student order and then period order, with empty cells
        // skipped.
        final List rtn = new LinkedList();
        for (int row = 0; row < _yLen; row++) {
            for (int col = 0; col < _xLen; col++) {
                final Attendance attendance = get(row, col);
                if (null == attendance) {
                    continue;
                }
                rtn.add(attendance);
            }
        }
        return rtn;
    }

    /**
     * VIEWのDirtyチェック用のリストを空で作成する。
     */
    public void createDirtyPetitionListAt(final Student student) {
        if (null == student) {
            return;
        }
        // Registering a student is what lets addDirtyPetition record periods for them later; an
        // existing set is not replaced.
        if (!_dirtyPeriods.containsKey(student)) {
            _dirtyPeriods.put(student, new HashSet());
        }
    }

    /**
     * VIEWのDirtyチェック用のリストに追加する。
     */
    public void addDirtyPetition(final Student student, final Period period) {
        if (null == student) {
            return;
        }
        if (null == period) {
            return;
        }
        final Collection coll = (Collection) _dirtyPeriods.get(student);
        // Students that were never registered are ignored.
        if (null == coll) {
            return;
        }
        // The set would drop duplicates anyway; the check only skips the add.
        if (!coll.contains(period)) {
            coll.add(period);
        }
    }

    /**
     * VIEWのDirtyチェック用のリストに追加する。
     */
    public void addDirtyPetition(final Attendance attend) {
        addDirtyPetition(attend.getStudent(), attend.getPeriod());
    }

    /**
     * VIEWのDirtyチェック用のリストの状態を取得する。
     * 生徒起点で。
     */
    public Map getDirtyPetitionMap() {
        return _unmodDirtyPeriods;
    }

    /**
     * 生徒と出欠マスの対 Map を返す。
     */
    public Map getStudentsMap() {
        // Values are null for students with no scheduled chair at the centre period.
        final Period p = this.getPeriod();

        final Map rtn = new HashMap();

        for (final Iterator it = _students.iterator(); it.hasNext();) {
            final Student student = (Student) it.next();
            final Attendance attendance = get(student, p);
            rtn.put(student, attendance);
        }
        return rtn;
    }

    /**
     * 時間割と講座名簿から、生徒ごとの出欠マスを初期化する。
     */
    private void init(final Collection schedules, final Map meibo) {

        // periodsMM maps each chair to its scheduled periods and chairsMM maps each student to the
        // chairs whose roster lists them; they are joined per student below.
        final MultiMap periodsMM = createPeriodsMM(schedules);
        final MultiMap chairsMM = createChairsMM(_students, meibo);

        { // create
            for (final Iterator itS = _students.iterator(); itS.hasNext();) {
                final Student student = (Student) itS.next();

                final Collection chairs = (Collection) chairsMM.get(student);
                if (null == chairs) {
                    continue;
                }

                // Turns this student's chairs into a period-to-chairs map, so a period with more
                // than one chair shows up as a roster overlap.
                final MultiMap periodChairsMap = createPeriodChairsMap(periodsMM, chairs);

                for (final Iterator itP = periodChairsMap.keySet().iterator(); itP.hasNext();) {
                    final Period period = (Period) itP.next();
                    final Collection tChairs = (Collection) periodChairsMap.get(period);
                    if (null == tChairs) {
                        continue;
                    }
                    if (tChairs.size() == 0) {
                        continue;
                    }

                    Chair chair = null;
                    { // generate student init
                        // Overlap: the mode's chair wins if it is among them, otherwise the
                        // smallest chair in natural order. Example: chairs A and B at one period
                        // with mode chair B gives B; in any other mode it gives A.
                        if (tChairs.size() > 1) {
                            chair = this.getTargetChair(tChairs);

                            if (null == chair) {
                                chair = (Chair) new TreeSet(tChairs).first();
                            }

                            log.fatal(new StringBuffer()
                                .append("講座名簿重複 生徒: ")
                                .append(student.getCode())
                                .append(" 重複講座: ")
                                .append(tChairs)
                                .append("  講座: ")
                                .append(chair)
                                .append(" として出欠を処理する")
                                .toString()
                            );
                        } else {
                            chair = (Chair) tChairs.iterator().next();
                        }
                    }
                    this.studentInit(student, chair, period);
                }
            }
        }
    }

    /**
     * 指定講座、校時において生徒の初期値設定を実行する。
     */
    private void studentInit(
        final Student student,
        final Chair chair,
        final Period period
    ) {
        if (null == _matrix2d) {
            return;
        }
        // The starting value is the category's seated kintai, marked temporary so a later assign
        // may replace it.
        final Kintai seated = Kintai.getSeated(_category);
        final Attendance attend = createAttendance(
            student,
            period,
            chair,
            seated,
            null, // remark
            null, // remarkText
            true // isTemporally
        );
        if (null != attend) {
            set(student, period, attend);
        }
    }

    private Attendance createAttendance(
        final Student student,
        final Period period,
        final Chair chair,
        final Kintai kintai,
        final KintaiRemark remark,
        final String remarkText,
        final boolean isTemporally
    ) {
        // The schedule found is cast to UsualSchedule; a null result is logged and gives no cell.
        final UsualSchedule usual = (UsualSchedule) _schMatrix.getForAttend(
            _date,
            period,
            chair
        );

        if (null == usual) {
            log.warn(new StringBuffer()
                .append("存在するはずの時間割が ScheduleMatrix に存在しない。講座=")
                .append(chair)
                .append(", 校時=")
                .append(period)
                .toString()
            );
            return null;
        }

        // The first flag is true only when the chair is the mode's chair and the attendance is
        // temporary.
        return new Attendance(
            this.isTargetChair(chair) && isTemporally,
            student,
            usual,
            kintai,
            remark,
            remarkText,
            isTemporally
        );
    }

    private boolean isTargetChair(final Chair chair) {
        // A null value, as in the NULL instance, or a mode that is not chair mode gives no target,
        // so every chair is false.
        final AttendMode mode = (_value != null) ? _value.getMode() : null;
        final Chair targetChair =
            ((mode != null) && mode.isChairMode()) ? mode.getChair() : null;
        return (chair != null) && chair.equals(targetChair);
    }

    private Chair getTargetChair(final Collection tChairs) {
        Chair rtn = null;
        for (final Iterator it = tChairs.iterator(); it.hasNext();) {
            final Chair chair = (Chair) it.next();
            if (this.isTargetChair(chair)) {
                rtn = chair;
                break;
            }
        }
        return rtn;
    }

    private void set(final Student student, final Period period, final Attendance attend) {
        final int row = this.row(student);
        final int col = this.column(period);
        Attendance attendOld = this.get(row, col);
        // Empty or temporary cells are replaced; a non-temporary Attendance is kept against later
        // writes.
        if ((attendOld == null) || attendOld.isTemporally()) {
            this.set(row, col, attend);
        }
    }

    private void set(final int row, final int column, final Attendance attend) {
        // No bounds or null checks; callers supply valid indexes.
        _matrix2d[row][column] = attend;
    }

    /**
     * 「講座」->「校時」 マップを生成する。
     */
    private static MultiMap createPeriodsMM(final Collection schedules) {
        final MultiMap rtn = new MultiHashMap();
        for (final Iterator it = schedules.iterator(); it.hasNext();) {
            final Schedule sch = (Schedule) it.next();
            rtn.put(sch.getChair(), sch.getPeriod());
        }
        return rtn;
    }

    /**
     * 「生徒」->「講座」 マップを生成する。
     */
    private static MultiMap createChairsMM(final Collection students, final Map meibo) {
        final MultiMap rtn = new MultiHashMap();
        for (final Iterator it = students.iterator(); it.hasNext();) {
            final Student student = (Student) it.next();
            // Scans every roster for every student, so the cost is students times chairs; each
            // roster value must be a non-null List.
            for (final Iterator iter = meibo.keySet().iterator(); iter.hasNext();) {
                final Chair chair = (Chair) iter.next();
                final List list = (List) meibo.get(chair);
                if (list.contains(student)) {
                    rtn.put(student, chair);
                }
            }
        }
        return rtn;
    }

    private static MultiMap createPeriodChairsMap(final MultiMap periodsMM, final Collection chairs) {
        final MultiMap rtn = new MultiHashMap();
        for (final Iterator itC = chairs.iterator(); itC.hasNext();) {
            final Chair chair = (Chair) itC.next();
            // Chairs with no schedule in the matrix add no periods.
            final Collection periods = (Collection) periodsMM.get(chair);
            if (null == periods) {
                continue;
            }
            for (final Iterator it = periods.iterator(); it.hasNext();) {
                final Period period = (Period) it.next();
                rtn.put(period, chair);
            }
        }
        return rtn;
    }

    private int row(final Student student) {
        // A linear search that returns -1 for a student not in the list.
        return _students.indexOf(student);
    }

    private int column(final Period period) {
        // -1 when there is no period, as the empty instance has none, so get gives null.
        return null == period ? -1 : period.getIndex();
    }


}
