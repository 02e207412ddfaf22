package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * <i>出欠管理</i>の処理モードを表す。<br>
 * 授業モード時は講座が、年組モード時は年組のみが設定される。<br>
 * 処理モードごとに、対応する生徒を取得することが可能となる。<br>
 */
public class AttendMode {
    /** 授業モード or 年組モード */
    private final Object _value;

    /**
     * Leaves _value null, so isChairMode and isHomeRoomMode both return false and getChair and
     * getHomeRoom return null. Subclasses override the mode queries.
     */
    protected AttendMode() {
        _value = null;
    }

    /**
     * コンストラクタ
     * 講座または年組のいずれかを利用して、処理モードを構築する。
     * @param chair 講座
     * @param homeroom 年組
     */
    public AttendMode(final Chair chair,final HomeRoom homeroom) {
        // Exactly one of chair and homeroom must be non-null. Passing both or neither throws
        // IllegalStateException with MESG.
        if (null == chair && null == homeroom) {
            throw new IllegalStateException(MESG);
        }
        if (null != chair && null != homeroom) {
            throw new IllegalStateException(MESG);
        }
        if (null != chair) {
            _value = chair;
        } else {
            _value = homeroom;
        }
    }

    private final static String MESG =
        "講座または年組のいずれかのみ必要です。";

    /**
     * 処理モードにしたがった生徒一覧を取得する。
     * 授業モードで名簿がnullの場合、空のリストが返される。
     * @param meibo 講座ごとの生徒一覧（無ければnull可）
     * @return 生徒一覧
     */
    public Collection getStudents(final Map meibo) {
        if (isChairMode()) {
            if (null == meibo) {
                // Chair mode with no roster map yields an immutable empty list.
                return Collections.EMPTY_LIST;
            }
            // Returns null, not an empty list, when the map holds no entry for this chair.
            return (Collection) meibo.get(getChair());
        }
        // In homeroom mode meibo is ignored and the students come from the homeroom itself.
        return getHomeRoom().getStudents();
    }

    /**
     * Returns the chair.
     * @return chair
     */
    public Chair getChair() {
        if (_value instanceof Chair) {
            return (Chair) _value;
        }
        return null;
    }

    /**
     * Returns the homeroom.
     * @return homeRoom
     */
    public HomeRoom getHomeRoom() {
        if (_value instanceof HomeRoom) {
            return (HomeRoom) _value;
        }
        return null;
    }

    /**
     * Returns true if and only if the object is the special object of this class.
     * @return true if and only if the object is the NULL object
     */
    public boolean isNullMode() {
        return false;
    }

    /**
     * 授業モードの場合、true
     * @return 授業モードのみtrue
     */
    public boolean isChairMode() {
        return _value instanceof Chair;
    }

    /**
     * 年組モードの場合、true
     * @return 年組モードの場合true
     */
    public boolean isHomeRoomMode() {
        return _value instanceof HomeRoom;
    }

    /**
     * 授業モードであることを確認する。
     * 授業モードでない場合、例外を投げる。
     */
    public void checkChairMode() {
        if (!isChairMode()) {
            throw new IllegalStateException("講座モードのはずです。");
        }
    }

    public String toString() {
        if (isChairMode()) {
            return "講座モード(" + _value + ")";
        }
        return "年組モード(" + _value + ")";
    }
}
