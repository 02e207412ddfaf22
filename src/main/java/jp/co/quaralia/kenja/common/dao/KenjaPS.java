/*
 * Wraps a PreparedStatement through DelegatePS so that KenjaDateImpl values and null boxed numbers
 * are bound as SQL values. Each setObject overload sends a KenjaDateImpl to setDate and passes any
 * other value to the inherited setObject unchanged. The setShort and setInt overloads here turn a
 * null into a typed SQL NULL.
 */
package jp.co.quaralia.kenja.common.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;

public class KenjaPS extends DelegatePS {
    public KenjaPS(PreparedStatement ps) {
        super(ps);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        // For a KenjaDateImpl the targetSqlType and scale arguments are not used; the value is
        // always bound as a date.
        if (x instanceof KenjaDateImpl) {
            setDate(parameterIndex, (KenjaDateImpl)x);
        }else {
            super.setObject(parameterIndex, x, targetSqlType, scale);
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        if (x instanceof KenjaDateImpl) {
            setDate(parameterIndex, (KenjaDateImpl)x);
        }else {
            super.setObject(parameterIndex, x, targetSqlType);
        }
    }

    /**
     * A null x fails the instanceof test and goes to the delegate's setObject as it is.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        if (x instanceof KenjaDateImpl) {
            setDate(parameterIndex, (KenjaDateImpl)x);
        }else {
            super.setObject(parameterIndex, x);
        }
    }

    /**
     * The non-null branch unboxes, so the call goes to the primitive setShort overload rather than
     * back into this one.
     */
    public void setShort(int parameterIndex, Short x) throws SQLException {
        if (null == x) {
            setNull(parameterIndex, Types.SMALLINT);
        }else {
            setShort(parameterIndex, x.shortValue());
        }
    }

    public void setInt(int parameterIndex, Integer x) throws SQLException {
        if (null == x) {
            setNull(parameterIndex, Types.INTEGER);
        }else {
            setInt(parameterIndex, x.intValue());
        }
    }

    /**
     * A null date is bound as NULL typed DATE; otherwise the value returned by getSQLDate is bound
     * through another setDate overload.
     */
    public void setDate(int parameterIndex, KenjaDateImpl x) throws SQLException {
        if (null == x) {
            setNull(parameterIndex, Types.DATE);
        }else {
            setDate(parameterIndex, x.getSQLDate());
        }
    }
}
