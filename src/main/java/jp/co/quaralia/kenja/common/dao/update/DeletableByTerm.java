package jp.co.quaralia.kenja.common.dao.update;

import java.sql.SQLException;

import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;

/**
 * 期間指定でレコードを削除できるDAOです。
 * 
 */
public interface DeletableByTerm extends QuietlyClosable {

    /**
     * レコードを削除します。
     * 
     * @param start 開始日付
     * @param end 終了日付
     * @return 削除件数
     * @throws SQLException SQL例外
     */
    public int deleteByTerm(
            KenjaDateImpl start,
            KenjaDateImpl end
    ) throws SQLException;
}
