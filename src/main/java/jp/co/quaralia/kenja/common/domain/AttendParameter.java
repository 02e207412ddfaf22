/*
 * Turns the attendance screen's request parameters into one Value. It parses the processing date,
 * an optional period code, and either a chair code or a grade and class pair, which decides the
 * processing mode. It also picks the staff code to display, falling back to the user's own code.
 * These are bundled with the control master, the permission and the administrator-group flag.
 * Value is the object callers keep. Its date, period and mode can later be retargeted to a
 * schedule with set or setDate. It decides whether attendance may be written by comparing the date
 * with the control master's attendance control date, and it paints a component accordingly.
 */
package jp.co.quaralia.kenja.common.domain;

import java.awt.Color;
import java.text.ParseException;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.ColorMap;
import jp.co.quaralia.kenja.common.util.FaceStyle;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <i>出欠管理</i>のパラメータセットを表す。
 */
public class AttendParameter {

    /** 校時のパラメータ名「periodcd」 */
    public static final String PERIODCD = "periodcd";

    /** 処理日のパラメータ名「syoribi」 */
    public static final String DATE = "syoribi";

    /** 講座のパラメータ名「chaircd」 */
    public static final String CHAIRCD = "chaircd";

    /** 学年のパラメータ名「grade」 */
    public static final String GRADE = "grade";

    /** 組のパラメータ名「hrclass」 */
    public static final String HRCLASS = "hrclass";

    /** 表示スタッフのパラメータ名「disp_staff」 */
    public static final String PARAM_DISPLAY_STAFFCD = "disp_staff";

    /**
     * Used only to record an unparseable processing date before construction is aborted.
     */
    private static final Log log = LogFactory.getLog(AttendParameter.class);

    private final Value _attendValue;

    /**
     * コンストラクタ
     * @param category 種別
     * @param kenjaParam パラメータ
     * @param cm 制御マスタ
     */
    public AttendParameter(final MyEnum.Category category, final KenjaParameters kenjaParam, final ControlMaster cm) {
        // A date that fails to parse is logged and rethrown as IllegalArgumentException, so no
        // AttendParameter exists without a parsed date.
        final String dateStr = kenjaParam.getParameter(DATE);
        final KenjaDateImpl date;
        try {
            date = KenjaDateImpl.getInstance(dateStr);
        } catch (ParseException e) {
            log.error("パラメータ不正:" + dateStr, e);
            throw new IllegalArgumentException("パラメータ不正:" + dateStr);
        }
        final String periodcd = kenjaParam.getParameter(PERIODCD);
        final Period period;
        // StringUtils.isEmpty is true for both null and "", so a missing or blank period code
        // leaves the period null.
        if (StringUtils.isEmpty(periodcd)) {
            period = null;
        } else {
            period = Period.getInstance(category,periodcd);
        }
        final AttendMode mode;
        final Chair chair = createChair(kenjaParam, category);
        final HomeRoom homeRoom = createHomeRoom(kenjaParam, category);
        // NullMode is chosen only when period, chair and homeroom are all absent. Otherwise
        // AttendMode demands exactly one of chair and homeroom. For example, periodcd "1" with no
        // chaircd and no grade reaches new AttendMode(null, null), which throws
        // IllegalStateException, as does giving both a chair and a homeroom.
        if (null == period && null == chair && null == homeRoom) {
            mode = new NullMode();
        } else {
            mode = new AttendMode(chair, homeRoom);
        }
        // 表示職員指定が有った場合は、指定のコードを、無かった場合は、ユーザコードを引き継ぐ
        final String displayStaffCdStr = kenjaParam.getParameter(PARAM_DISPLAY_STAFFCD);
        final String displayStaffCd;
        // Only a null parameter falls back to the user's staff code; an empty string is kept as
        // the display code.
        if(null == displayStaffCdStr){
            displayStaffCd = kenjaParam.getStaffCd();
        } else {
            displayStaffCd = displayStaffCdStr;
        }
        // The control master, permission and administrator flag are fixed here. Date, period and
        // mode stay replaceable inside Value.
        _attendValue = new Value(
                cm,
                date,
                period,
                mode,
                kenjaParam.getPermission(),
                kenjaParam.isAdministratorGroup(),
                displayStaffCd
                );
    }

    /**
     * Returns the attendValue.
     * @return attendValue
     */
    public Value getAttendValue() {
        return _attendValue;
    }

    /**
     * Returns null only when the chair code parameter is absent; an empty string is still passed
     * to Chair.getInstance.
     */
    private static Chair createChair(final KenjaParameters kenjaParam, final MyEnum.Category category) {
        final String chaircd = kenjaParam.getParameter(CHAIRCD);
        if (null == chaircd) {
            return null;
        }
        return Chair.getInstance(category, chaircd);
    }

    /**
     * Both grade and hrclass are required. If either is missing the homeroom is null, and the mode
     * then depends on the chair alone or becomes NullMode.
     */
    private static HomeRoom createHomeRoom(final KenjaParameters kenjaParam, final MyEnum.Category category) {
        final String grade = kenjaParam.getParameter(GRADE);
        if (null == grade) {
            return null;
        }
        final String hrclass = kenjaParam.getParameter(HRCLASS);
        if (null == hrclass) {
            return null;
        }
        return HomeRoom.getInstance(category, grade, hrclass);
    }

    /**
     * 処理日・校時・処理モード等のパラメータ値を保持する。
     */
    public static final class Value implements DatePeriodHolder {
        /** (非可変)制御マスタ */
        private final ControlMaster _cm;
        /** 処理日 */
        private KenjaDateImpl _date;
        /** 処理校時 */
        private Period _period;
        /** 処理モード */
        private AttendMode _mode;
        /** 権限 */
        private final KenjaPermission _perm;
        /**職員が管理者グループかどうか*/
        private final boolean _isAdministratorGroup;
        /**対象の職員のスタッフCD*/
        private final String _displayStaffCd;

        /**
         * コンストラクタ.
         * @param cm 制御マスタ
         * @param date 処理日
         * @param period 処理校時
         * @param mode 処理モード
         * @param perm 使用者の職員の権限
         * @param isAdministratorGroup 職員が管理者グループかどうか
         * @param displayStaffCd 表示する職員のコード
         */
        public Value(final ControlMaster cm,
                final KenjaDateImpl date, final Period period,
                final AttendMode mode,
                final KenjaPermission perm,
                final boolean isAdministratorGroup,
                final String displayStaffCd) {
            _cm = cm;
            _date = date;
            _period = period;
            _mode = mode;
            _perm = perm;
            _isAdministratorGroup = isAdministratorGroup;
            _displayStaffCd = displayStaffCd;
        }

        /**
         * コンストラクタ
         * @param value インスタンス
         */
        public Value(final Value value) {
            // The copy starts with the same date, period and mode references. Later set or setDate
            // calls on either instance replace only that instance's fields.
            this(value._cm, value._date, value._period, value._mode, value._perm,value._isAdministratorGroup,value._displayStaffCd);
        }

        /**
         * Returns the date.
         * @return date
         */
        public KenjaDateImpl getDate() {
            return _date;
        }

        /**
         * Returns the period.
         * @return period
         */
        public Period getPeriod() {
            return _period;
        }

        /**
         * Returns the mode.
         * @return mode
         */
        public AttendMode getMode() {
            return _mode;
        }

        /**
         * スケジュールをセットする。
         * @param sch スケジュール
         */
        public void set(final UsualSchedule sch) {
            // The schedule's date must be a KenjaDateImpl for this cast. The mode always switches
            // to chair mode with the schedule's chair, so a schedule without a chair makes
            // AttendMode throw.
            _date = (KenjaDateImpl) sch.getDate();
            _period = sch.getPeriod();
            _mode = new AttendMode(sch.getChair(), null);
        }

        /**
         * 処理日を変更する
         * @param date 処理日
         */
        public void setDate(final KenjaDateImpl date) {
            _date = date;
        }

        /**
         * 追記可能状態の場合true<br>
         * 管理者グループかつ書込権限を持っている場合、出欠制御日付に関わらず追記可能。<br>
         * それ以外は処理日が出欠制御日付より後であれば追記可能。
         * @return 追記可能の場合true
         */
        public boolean isAttendancable() {
            // An administrator-group user with write permission may record attendance on any date,
            // skipping the control-date check below.
            if (_isAdministratorGroup && _perm.isWritable()) {
                return true;
            }
            return isAttendancable0();
        }

        /**
         * 職員が管理者グループかを返す
         * @return 管理者グループの場合true
         */
        public boolean isAdiministraotrGroup() {
            return _isAdministratorGroup;
        }

        /**
         * @return 出欠の表示するスタッフコード
         */
        public String getDisplayStaffCd() {
            return _displayStaffCd;
        }

        /**
         * Returns the string.
         * @return string
         */
        public String toString() {
            return _date + ", " + _period + ", " + _mode;
        }

        /**
         * 追記可能の場合、背景色をlightGray,そうでない場合、赤で塗りつぶす
         * @see DatePeriodHolder#update(Object)
         */
        public boolean update(final Object obj) {
            // Returns whatever the chosen FaceStyle reports for the component: gray background
            // when writable, red when not.
            return isAttendancable() ? OK.update(obj) : NG.update(obj);
        }

        /** OK(背景 grey) */
        private static final FaceStyle OK =
          FaceStyle.create(
              ColorMap.create("fg.attend_ctrl_date.ok", Color.black),
              ColorMap.create("bg.attend_ctrl_date.ok", Color.lightGray));
        /** NG(背景 red) */
        private static final FaceStyle NG =
          FaceStyle.create(
              ColorMap.create("fg.attend_ctrl_date.ng", Color.white),
              ColorMap.create("bg.attend_ctrl_date.ng", Color.red));


        /**
         * Attendableかを判断する。
         * 処理日が出欠制御日付より後であれば、編集可能となる
         * @return trueの場合はAttendable
         */
        private boolean isAttendancable0() {
            // Without a processing date, writing is never allowed for non-administrators.
            if (null == _date) {
                return false;
            }
            // 出欠制御日付以前は不可
            if (_cm.getAttendCtrlDate().compareTo(_date) >= 0) {
                // compareTo >= 0 means the control date is the same as or after the processing
                // date. With a control date of the 10th, a processing date of the 10th is refused
                // and the 11th is allowed.
                return false;
            }
            return true;
        }
    }

    /**
     * 処理モードの指定が無いことを表す。
     */
    private static final class NullMode extends AttendMode {
        /**
         * Uses the protected no-argument constructor, so the wrapped value is null and getChair
         * and getHomeRoom both return null.
         */
        NullMode() {
        }
        public boolean isNullMode() {
            return true;
        }
        /**
         * Both mode queries throw, so callers must test isNullMode first. The inherited
         * getStudents calls isChairMode and therefore throws too, while toString is overridden to
         * stay usable.
         */
        public boolean isChairMode() {
            throw new IllegalStateException();
        }
        public boolean isHomeRoomMode() {
            throw new IllegalStateException();
        }
        public String toString() {
            return "NullMode";
        }
    }
}
