/*
 * Base for parameters that expose a label, a display text and a set of chairs, delegating
 * getChairs to the ChairsHolder stored in _value. Subclasses must fill _value, _label and _text in
 * their constructors, and a null _value yields an empty chair list.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ChairStudentParameter implements ChairsHolder {
    public static final String CHAIRCD = "chaircd";
    public static final String GROUPCD = "groupcd";
    static final Class MYCLASS = ChairStudentParameter.class; // (*must)
    static final Log log = LogFactory.getLog(MYCLASS); // ロガー
    /**
     * Chair or group selected by the subclass; whichever it is, it supplies the chairs returned by
     * getChairs.
     */
    protected ChairsHolder _value;
    protected String _label;
    protected String _text;
    public String getLabel() {return this._label;}
    public String getText() {return this._text;}
    public Collection getChairs() {
        // A missing holder is logged and answered with an immutable empty list.
        if (null == _value) {
            log.error("_values is NULL!");
            return Collections.EMPTY_LIST;
        } else {
            return _value.getChairs();
        }
    }
}
