/*
 * Loads parent-child pairs of elective groups for the current year and registers each as a
 * GroupClassPair. After the rows are read, postLoad pairs every group in the category's list that
 * still has no pair with GroupClass.ZERO, so each non-zero group ends up with at least one pair.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.GroupClass;
import jp.co.quaralia.kenja.common.domain.GroupClassPair;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DaoGroupClassPair extends AbstractDaoLoader {
	public static final String TABLE_NAME = "ELECTCLASS_RELA_DAT";
	private static final Log log = LogFactory.getLog(DaoGroupClassPair.class);

	private static final AbstractDaoLoader INSTANCE = new DaoGroupClassPair();
	private DaoGroupClassPair() {
		super(log);
	}
	/** インスタンス取得 */
	public static AbstractDaoLoader getInstance() {
		return INSTANCE;
	}

	@Override
	public Object mapToInstance(final Map map) {
		// The parent is resolved first, so a row with both codes unknown reports only the parent.
		final GroupClass parent = GroupClass.getInstance(_cm.getCategory(), MapUtils.getString(map, "parent"));
		if (null == parent) {
			return "不明な選択科目コード(parent)";
		}
		final GroupClass child = GroupClass.getInstance(_cm.getCategory(), MapUtils.getString(map, "child"));
		if (null == child) {
			return "不明な選択科目コード(child)";
		}
		return GroupClassPair.create(_cm.getCategory(), parent, child);
	}

	@Override
	protected void postLoad() {
		// 対を持たないグループに、グループ0との対を作成
		final List list = GroupClass.getEnumList(_cm.getCategory());
		for (final Iterator it = list.iterator(); it.hasNext();) {
			final GroupClass group = (GroupClass) it.next();
			// ZERO is skipped so it is never paired with itself; the contains check sees the pairs
			// already created by mapToInstance, so a group that has any pair from the table is
			// left alone.
			if ((group != GroupClass.ZERO)
			 && !GroupClassPair.contains(group)) {
				GroupClassPair.create(_cm.getCategory(), group, GroupClass.ZERO);
			}
		}
	}

	@Override
	public String getQuerySql() {
		return "select"
				+ "    PARENTS_GRPCD as parent,"
				+ "    CHILD_GRPCD as child"
				+ "  from " + TABLE_NAME
				+ "  where"
				+ "    YEAR = ?"
				+ "  order by"
				+ "    PARENTS_GRPCD"
				;
	}

	@Override
	public Object[] getQueryParams(final ControlMaster cm) {
		return new Object[]{cm.getCurrentYearAsString()};
	}
}
