/*
 * Holds one student's attendance for one usual schedule: the kintai, the attendance remark, the
 * free remark text and an optional petition. The first change through a setter marks the record
 * EDITED and snapshots its state as the origin. While a petition is applied only temporarily and
 * roll call is not finished, the first user edit fills any still-empty fields from the petition
 * and ends the temporary state. The WithPetition getters return either the stored values or the
 * petition's, depending on roll-call state and that flag. DirtyMark supplies the CLEAN and EDITED
 * states, and clearDirty resets them across a collection.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 出欠を表す。
 * 生徒・時間割通常ごとの勤怠、出欠記号、備考および届を保持する。
 */
public class Attendance {
    /**ログ */
    static final Log log = LogFactory.getLog(Attendance.class);
    /** ダーティーフラグ */
    private DirtyMark _dirty;
    /** 出席の主人である生徒 */
    private final Student _student;
    /** 時間割通常 */
    private final UsualSchedule _usual;
    /** 勤怠 */
    private Kintai _kintai;
    /** 出欠記号 */
    private KintaiRemark _remark;
    /** 備考 */
    private String _remarkText;

    /** 欠時数 */
    private AbsenceCount _absenceCount;

    /** 編集可能か */
    private boolean _editable;

    /** 届を一時的に適用した属性 */
    private boolean _isTemporally;


    /** コンストラクタ */
    private Attendance(
            final DirtyMark dirty,
            final Student student, final UsualSchedule usual,
            final Kintai kintai, final KintaiRemark remark,
            final String remarkText, final boolean isTemporally) {
        _dirty = dirty;
        _student = student;
        // Every schedule-derived getter dereferences _usual, so a null schedule is rejected at
        // once.
        if (null == usual) {
            throw new IllegalArgumentException("時間割がnull");
        }
        _usual = usual;
        _kintai = kintai;
        _remark = remark;
        _remarkText = remarkText;
        _absenceCount = null;
        _editable = false;
        // Pointing _origin at itself marks the record as unedited. setOrigin replaces it with a
        // copy on the first change, and adoptPetition tests this == _origin to detect that state.
        _origin = this;
        _isTemporally = isTemporally;
    }

    /** コンストラクタ */
    public Attendance(
            final boolean isTargetToSave, final Student student, final UsualSchedule usual,
            final Kintai kintai, final KintaiRemark remark,
            final String remarkText, final boolean isTemporally) {
        // true starts the record as EDITED, false as CLEAN.
        this(isTargetToSave ? DirtyMark.EDITED : DirtyMark.CLEAN, student, usual, kintai, remark, remarkText, isTemporally);
    }

    /**
     * 生徒を返す。
     * @return student
     */
    public Student getStudent() {
        return _student;
    }

    /**
     * 校時を返す。
     * @return period
     */
    public Period getPeriod() {
        return _usual.getPeriod();
    }

    /**
     * 講座を返す。
     * @return chair
     */
    public Chair getChair() {
        return _usual.getChair();
    }

    /**
     * 時間割通常を返す。
     * @return usualSchedule
     */
    public UsualSchedule getUsualSchedule() {
        return _usual;
    }

    /**
     * 科目を返す。
     * @return subclass
     */
    public SubClass getSubClass() {
        return _usual.getChair().getSubClass();
    }

    /**
     * Returns the kintai.
     * @return kintai
     */
    public Kintai getKintai() {
        return _kintai;
    }

    /**
     * 出欠記号を返す。
     * @return remark
     */
    public KintaiRemark getRemark() {
        return _remark;
    }

    /**
     * 備考を返す。
     * @return remarkText
     */
    public String getRemarkText() {
        return _remarkText;
    }

    /**
     * 保存対象か
     * @return 保存対象の場合true
     */
    public boolean isNeedsToSave() {
        // A record is worth saving only if the kintai is not seated, or a remark is present, or
        // the remark text is non-empty. A seated record with no remark and a null or "" text
        // returns false.
        return !_kintai.isSeated()
            || !KintaiRemark.isEmpty(_remark)
            || !StringUtils.isEmpty(_remarkText);
    }

    /**
     * 出欠確定前で、届を一時的に適用した状態の場合true
     */
    private boolean isTreatedAsTemporally() {
        // The temporary flag counts only before roll call is FINISHED.
        return !UsualSchedule.RollCalledDiv.FINISHED.equals(getUsualSchedule().getRollCalledDiv()) && isTemporally();
    }

    /**
     * 届を一時的に適用したものとして扱うか。
     * @return 届があり、一時的に適用したものとして扱う場合true
     */
    public boolean isTreatedAsTemporallyPetition() {
        return hasPetition() && isTreatedAsTemporally();
    }

    /**
     * ダーティマークを返す。
     * @return ダーティマーク
     */
    public DirtyMark getDirtyMark() {
        return _dirty;
    }

    /**
     * 欠時数を返す
     * @return 欠時数
     */
    public AbsenceCount getAbsenceCount() {
        return _absenceCount;
    }

    /**
     * 欠時数の警告レベルを返す。
     * @param schoolMaster スクールマスタ
     * @return 警告レベル
     */
    public AbsenceCount.Level getLevel(final SchoolMaster schoolMaster) {
        // With no absence count set, the level is NORMAL without consulting the school master.
        if (null == _absenceCount) {
            return AbsenceCount.Level.NORMAL;
        }
        return _absenceCount.level(
                schoolMaster,_student, getSubClass());
    }

    /**
     * 届が存在するか？
     * @return 届が存在すればtrue
     */
    public boolean hasPetition() {
        return null != _petition;
    }

    /**
     * 届を返す
     * @return 届
     */
    public Petition getPetition() {
        return _petition;
    }

    /**
     * 編集前の状態のAttendanceを取得
     * @return 元の状態のAttendance
     */
    public Attendance getOrigin() {
        return _origin;
    }

    /** Originを示すハンドル。 */
    private Attendance _origin;

    /**
     * Attendanceをコピーする。
     * 届も引き継ぐ。
     * @return 届を含めたコピー
     */
    public Attendance copy() {
        // The private constructor makes the copy its own origin and keeps the dirty mark. The
        // petition is rebuilt through setPetitionFrom, which sets the temporary flag to true, so
        // the next line restores the source's flag.
        final Attendance rtn =
            new Attendance(_dirty, _student, _usual, _kintai, _remark, _remarkText, _isTemporally);
        if (hasPetition()) {
            rtn.setPetitionFrom(
                    _petition.getKintai(),
                    _petition.getRemark(),
                    _petition.getRemarkText());
            rtn._isTemporally = _isTemporally;
        }
        return rtn;
    }

    /**
     * 勤怠と出欠記号を新しく指定する。<br>
     * ダーティーフラグの評価は行われない。
     * @param kintai 勤怠
     * @param remark 出欠記号
     */
    public void assign(final Kintai kintai, final KintaiRemark remark) {
        if (null == kintai) {
            throw new IllegalArgumentException("勤怠がnull");
        }
        // Stores the kintai's alternative form and does not change the dirty mark. setOrigin runs
        // after the fields change, so a first-time snapshot already holds the assigned values.
        _kintai = kintai.getAltKintai();
        _remark = remark;
        setOrigin();
    }

    private Petition _petition;

    /**
     * 届を設定する。<br>
     * 以前に届が設定されている場合、または出欠確定済みの場合は設定しない。<br>
     * @param kintai 勤怠
     * @param remark 出欠記号
     * @param remarkText 備考
     */
    public final void setPetitionFrom(
            final Kintai kintai,
            final KintaiRemark remark,
            final String remarkText) {
        if (null == kintai) {
            throw new IllegalArgumentException("勤怠がnull");
        }
        // A petition is set only once and only before roll call is FINISHED. Any other call is
        // logged at fatal level and ignored rather than thrown.
        if (null == _petition &&
                !UsualSchedule.RollCalledDiv.FINISHED.equals(getUsualSchedule().getRollCalledDiv())) {
            _petition =
                new Petition(
                        kintai, remark, remarkText);
            _isTemporally = true;
        } else {
            log.fatal("届けを再度設定しようとしている。(" + _petition + ")");
        }
    }

    /**
     * 編集状態にして勤怠を設定する。
     * @param kintai 勤怠
     */
    private void setKintai0(final Kintai kintai) {
        // edited() runs before the field changes, so the first snapshot in setOrigin captures the
        // values as they were before this edit.
        edited();
        _kintai = kintai.getAltKintai();
    }

    /**
     * 編集状態にして出欠記号を設定する。
     * @param remark 出欠記号
     */
    private void setRemark0(final KintaiRemark remark) {
        edited();
        _remark = remark;
    }
    /**
     * 編集状態にして備考を設定する。
     * @param remarkText 備考
     */
    private void setRemarkText0(final String remarkText) {
        edited();
        _remarkText = remarkText;
    }

    /**
     * 届 Petition に対しては何もしない。
     * 勤怠を設定する。 ダーティーフラグを設定する。
     * @param kintai 勤怠
     */
    public final void setKintai(final Kintai kintai) {
        if (null == kintai) {
            throw new IllegalArgumentException("勤怠がnull");
        }
        edited();
        setKintai0(kintai);
        // On the first edit while temporary, fields that are still empty take the petition's
        // values so its content is kept. The flag is then cleared so later edits do not repeat
        // this. For example, if the user sets late while the petition carries remark X and text T,
        // an empty remark becomes X and an empty text becomes T.
        if (isTemporally()) {
            if (KintaiRemark.isEmpty(_remark)
                    && isTreatedAsTemporallyPetition()) {
                setRemark0(getPetition().getRemark());
            }
            if (StringUtils.isEmpty(_remarkText)
                    && isTreatedAsTemporallyPetition()) {
                setRemarkText0(getPetition().getRemarkText());
            }
            _isTemporally = false;
        }
    }

    /**
     * 届 Petition に対しては何もしない。
     * 出欠記号を設定する。
     * ダーティーフラグを設定する。
     * @param remark 出欠記号
     */
    public final  void setRemark(final KintaiRemark remark) {
        setRemark0(remark);
        if (isTemporally()) {
            // The petition's kintai is copied only if the current kintai is still seated, so a
            // kintai the user already changed is kept.
            if (getKintai().isSeated()
                    && isTreatedAsTemporallyPetition()) {
                setKintai0(getPetition().getKintai());
            }
            if (StringUtils.isEmpty(_remarkText)
                    && isTreatedAsTemporallyPetition()) {
                setRemarkText0(getPetition().getRemarkText());
            }
            _isTemporally = false;
        }
    }

    /**
     * 届 Petition に対しては何もしない。
     * 備考を設定する。<br>
     * ダーティーフラグを設定する。
     * @param remarkText 備考
     */
    public final void setRemarkText(final String remarkText) {
        setRemarkText0(remarkText);
        if (isTemporally()) {
            if (getKintai().isSeated()
                    && isTreatedAsTemporallyPetition()) {
                setKintai0(getPetition().getKintai());
            }
            if (KintaiRemark.isEmpty(_remark)
                    && isTreatedAsTemporallyPetition()) {
                setRemark0(getPetition().getRemark());
            }
            _isTemporally = false;
        }
    }

    /**
     * Only the first call takes a snapshot; later calls keep it, so the origin reflects the state
     * before the first edit.
     */
    private void setOrigin() {
        if (this == _origin) {
            _origin = copy();
        }

    }
    /**
     * 自己を編集状態に置く。
     * ダーティーフラグを設定する。
     */
    private void edited() {
        setOrigin();
        _dirty = DirtyMark.EDITED;
    }


    /**
     * 勤怠（届を含む）を返す。<br>
     * 出欠確定済みの場合は勤怠を、届を一時的に適用している場合は届の勤怠を返す。
     * @return 勤怠
     */
    public Kintai getKintaiWithPetition() {
        final Kintai kintai = getKintai();
        if (getUsualSchedule().getRollCalledDiv()== UsualSchedule.RollCalledDiv.FINISHED) {
            return kintai;
        }
        if (isTreatedAsTemporallyPetition()) {
            final Kintai petitionKintai = getPetition().getKintai();
            return petitionKintai;
        }
        return kintai;
    }

    /**
     * 出席であれば空文字。 それ以外では、勤怠の名前を返す。
     * @return 状況名
     */
    public String getKintaiNameWithPetition() {
        final Kintai kintai = getKintaiWithPetition();
        final String name;
        // A seated kintai yields an empty name, so only non-attendance shows text.
        if (kintai.isSeated()) {
            name = "";
        } else {
            name = kintai.getName();
        }
        return name;
    }

    /**
     * 画面用の記号を返す。
     * 届を一時的に適用している場合、元の記号と届の記号を併記する。
     * @return 記号と届け情報
     */
    public String getMarkWithPetition() {
        // While the petition is temporary, the origin's and petition's marks follow in
        // parentheses. Current mark A, origin mark B and petition mark C give "A(B:C)".
        final String mark = getKintai().getMark();
        if (getUsualSchedule().getRollCalledDiv() == UsualSchedule.RollCalledDiv.FINISHED) {
            return mark;
        }
        if (isTreatedAsTemporallyPetition()) {
            final String orginMark = getOrigin().getKintai().getMark();
            final String petitionMark = getPetition().getKintai().getMark();
            return mark + "(" + orginMark + ":" + petitionMark + ")";
        }
        return mark;
    }

    /**
     * 届を含む勤怠の記号を返す。
     * @return 記号
     */
    public String getMarkWithPetition2() {
        return getKintaiWithPetition().getMark();
    }


    /**
     * 出欠記号（届を含む）を返す。
     * @return 出欠記号
     */
    public KintaiRemark getRemarkWithPetition() {
        final KintaiRemark remark = getRemark();

        if (getUsualSchedule().getRollCalledDiv()== UsualSchedule.RollCalledDiv.FINISHED) {
            return remark;
        }

        if (isTreatedAsTemporallyPetition()) {
            return getPetition().getRemark();
        }

        return remark;
    }

    /**
     * 備考（届を含む）を返す。
     * @return 備考
     */
    public String getRemarkTextWithPetition() {
        final String remarkText = getRemarkText();

        if (getUsualSchedule().getRollCalledDiv()== UsualSchedule.RollCalledDiv.FINISHED) {
            return remarkText;
        }

        if(isTreatedAsTemporallyPetition()){
            return getPetition().getRemarkText();
        }

        return remarkText;
    }

    /**
     * 届の勤怠・出欠記号・備考を採用する。<br>
     * 未編集で届があり、出欠確定前の場合のみ行う。<br>
     */
    public void  adoptPetition(){
        // Runs only on an unedited record. setKintai snapshots the origin, fills the remark and
        // text from the petition and clears the temporary flag, so setRemark and setRemarkText
        // then just overwrite. The last line turns the flag back on.
        if(   this == _origin
                && hasPetition()
                && UsualSchedule.RollCalledDiv.FINISHED != getUsualSchedule().getRollCalledDiv()){
            setKintai(getPetition().getKintai());
            setRemark(getPetition().getRemark());
            setRemarkText(getPetition().getRemarkText());
            _isTemporally = true;
        }
    }


    /**
     * 編集可能かをセットする
     */
    public void setEditable(boolean b) {
        _editable = b;
    }

    /**
     * 編集可能かを返す、未指定の場合はfalseとなる
     */
    public boolean isEditable() {
        return _editable;
    }

    public void setAbsenceCount(AbsenceCount absenceCount) {
        _absenceCount = absenceCount;
    }

    /**
     * 届けと同じかどうか。
     * @return trueの場合、届と同じ
     */
    public boolean isSamePetition() {
        // Null-safe comparison of kintai, remark and remark text; without a petition the answer is
        // always false.
        if (!hasPetition()) {
            return false;
        }
        final boolean isSameKintai =
            ObjectUtils.equals(getKintai(), getPetition().getKintai());
        final boolean isSameRemark =
            ObjectUtils.equals(getRemark(), getPetition().getRemark());
        final boolean isSameRemarkText =
            ObjectUtils.equals(getRemarkText(), getPetition().getRemarkText());
        return isSameKintai && isSameRemark && isSameRemarkText;
    }

    /**
     * 届を一時的に適用した状態かを評価する
     * @return 届を一時的に適用した場合true
     */
    public boolean isTemporally() {
        return _isTemporally;
    }

    public String toString() {
        return _kintai + ":" + _remark + ":" + _remarkText;
    }

    /**
     * Compares dirty mark, student, schedule, kintai and remark. The remark text, petition, origin
     * and flags are not compared.
     */
    public boolean equals(final Object obj) {
        if (!(obj instanceof Attendance)) {
            return false;
        }
        final Attendance that = (Attendance) obj;
        boolean rtn;
        rtn = _dirty.equals(that._dirty);
        if (rtn) {
            rtn = _student.equals(that._student);
            if (rtn) {
                rtn = _usual.equals(that._usual);
                if (rtn) {
                    rtn = _kintai.equals(that._kintai);
                    if (rtn) {
                        rtn = ObjectUtils.equals(_remark, that._remark);
                        if (rtn) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public int hashCode() {
        // Only kintai and remark, which equals compares; the remark text is left out.
        return (_kintai + ":" + _remark).hashCode();
    }

    /**
     * ダーティをクリアする。
     * @param collection 出欠
     */
    public static void clearDirty(final Collection collection) {
        // Elements that are not Attendance are skipped.
        for (final Iterator it = collection.iterator();it.hasNext();) {
            final Object obj = it.next();
            if (!(obj instanceof Attendance)) {
                continue;
            }
            ((Attendance) obj)._dirty = DirtyMark.CLEAN;
        }
    }

    /**
     * Attendを複写する。
     * @param attend 出欠
     * @return 届を含めたコピー
     */
    public static Attendance copy(final Attendance attend) {
        // Null-safe form of copy(): a null input gives null.
        if (null == attend) {
            return null;
        }
        return attend.copy();
    }

    /**
     * A commons-lang Enum with the two dirty states, whose toString returns the display name ("-"
     * or 編集).
     */
    public static final class DirtyMark extends org.apache.commons.lang.enums.Enum {
        private DirtyMark(final String name) {
            super(name);
        }

        public static final DirtyMark CLEAN = new DirtyMark("-");
        public static final DirtyMark EDITED = new DirtyMark("編集");

        /**
         * 便宜的に名前を返す
         */
        public String toString() {
            return getName();
        }
    }
}
