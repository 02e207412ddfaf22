/*
 * Tree of check findings. Each node holds an optional item and message. Building a node with a
 * non-null parent appends it to that parent's child list, so the whole tree is built by
 * construction alone. Children are exposed as a read-only view, and toString summarises the item
 * name, the message and the child count.
 */
package jp.co.quaralia.kenja.common.check;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.quaralia.kenja.common.domain.DomainItem;

/**
 * チェック結果.
 */
public class CheckResult {
    /**
     * Children in the order they were created. Only the constructor of another CheckResult adds to
     * this list, and nothing removes from it.
     */
    private final List _list = new LinkedList();

    /**
     * This view is backed by _list, so it shows children added later while refusing changes from
     * callers.
     */
    private final List _unmodList = Collections.unmodifiableList(_list);
    private final CheckResult _parent;
    private final DomainItem _item;
    private final String _msg;

    public CheckResult(
            final CheckResult parent,
            final DomainItem item,
            final String msg) {
        _parent = parent;
        _item = item;
        _msg = msg;
        if (null != _parent) {
            // A node with a parent is always registered here in that parent's children. Passing
            // null makes a root.
            _parent._list.add(this);
        }
    }

    public CheckResult() {
        this(null, null, null);
    }

    public CheckResult(
            final String msg) {
        this(null, null, msg);
    }

    public CheckResult(
            final CheckResult parent,
            final String msg) {
        this(parent, null, msg);
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer(128);
        sb.append('[');
		if (null != _item) {
			sb.append(_item.getUniqueName()).append(',');
		}
		if (null != _msg) {
			sb.append(_msg).append(',');
		}
        // Example: item name X, message m and two children give "[X,m,childlen=2]".
        sb.append("childlen=").append(_list.size());
        sb.append(']');
        return sb.toString();
    }

    /**
     * 親チェック結果を返す.
     */
    public CheckResult getParent() {
        return _parent;
    }

    /**
     * 子チェック結果を返す.
     */
    public List getChildlen() {
    	return _unmodList;
    }

	/**
     * 対象の項目を返す.
     */
    public DomainItem getItem() {
		return _item;
	}

    /**
     * メッセージを返す.
     */
    public String getMessage() {
        return _msg;
	}

}
