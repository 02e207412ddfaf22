/*
 * Describes a chair-student selection that works either for a single chair or for a group, chosen
 * from the "groupcd" request parameter. A group code resolving to GroupClass.ZERO selects chair
 * mode, where the chair from "chaircd" supplies the value, "講座" label, "code:name" text and home
 * rooms. Any other group selects group mode, using the group's code, name and remark and its home
 * rooms. The fields it fills are the ones ChairStudentParameter reads for label, text and chairs.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collections;
import java.util.Set;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChairHomeRoomStudentParameter extends ChairStudentParameter {
    static final Log log = LogFactory.getLog(ChairHomeRoomStudentParameter.class);
    private boolean _isGroupMode;
    private final Set _homeRooms;

    public ChairHomeRoomStudentParameter(final MyEnum.Category category, final KenjaParameters kenjaParam) {
        final GroupClass group = GroupClass.getInstance(category, kenjaParam.getParameter(GROUPCD));
        log.info("groupcd=" + group);
        // Only GroupClass.ZERO switches to chair mode; a group lookup that returns something else,
        // including null, goes to group mode and dereferences it.
        if (GroupClass.ZERO.equals(group)) {
            final Chair chair = Chair.getInstance(category, kenjaParam.getParameter(CHAIRCD));
            log.info("chaircd=" + chair);
            _isGroupMode = false;
            _value = chair;
            _label = "講座";
            // An unknown chair leaves _value null, text "不明" and an empty home-room set, so
            // getChairs logs an error and returns an empty list.
            if (null == chair) {
                _text = "不明";
                _homeRooms = Collections.EMPTY_SET;
            } else {
                _text = (new StringBuffer()).append(chair.getCode()).append(":").append(chair.getName()).toString();
                _homeRooms = chair.getHomeRooms();
            }
        } else {
            _isGroupMode = true;
            _value = group;
            _label = "群";
            // Group text is "code:name / remark", e.g. code 01, name A, remark B gives "01:A / B".
            _text = (new StringBuffer()).append(group.getCode()).append(":").append(group.getName()).append(" / ").append(group.getRemark()).toString();
            _homeRooms = group.getHomeRooms();
        }
    }

    public Set getHomeRooms() {
        return _homeRooms;
    }
}
