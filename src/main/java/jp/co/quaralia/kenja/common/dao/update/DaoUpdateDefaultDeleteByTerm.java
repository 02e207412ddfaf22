/*
 * Deletes the rows of a caller-named table whose EXECUTEDATE lies between two dates, with both
 * ends included as SQL between does.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;

public class DaoUpdateDefaultDeleteByTerm extends AbstractDaoUpdator implements DeletableByTerm {
    private String _tableName;

    public DaoUpdateDefaultDeleteByTerm(final Log log, final String tableName, final Connection conn,
            final ControlMaster cm, final KenjaParameters params) {
        super(log, conn, cm, params);
        _tableName = tableName;
    }

    public String getUpdateSql() {
        return "delete from " + _tableName + " where EXECUTEDATE between ? and ?";
    }

    /**
     * Binds start to the first placeholder and end to the second, matching the order of the
     * between clause.
     */
    protected void set(final KenjaPS ps, final KenjaDateImpl start, final KenjaDateImpl end) throws SQLException {
        int c = 1;
        ps.setDate(c++, start);
        ps.setDate(c++, end);
    }

    /**
     * Binds both dates on the statement from ps() and returns the number of rows deleted.
     */
    public int deleteByTerm(final KenjaDateImpl start, final KenjaDateImpl end) throws SQLException {
        final KenjaPS ps = ps();
        set(ps, start, end);
        return super.executeUpdate();
    }
}
