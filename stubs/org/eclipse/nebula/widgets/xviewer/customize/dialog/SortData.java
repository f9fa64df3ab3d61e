// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

/**
 * One row of the sort section: a column, whether the rows sort by it, and its direction. Rows are
 * equal when their column ids are.
 */
class SortData {

	SortData(String id, String name, boolean sort, boolean ascending, boolean visible) {
		_id = id;
		_name = name;
		_sort = sort;
		_ascending = ascending;
		_visible = visible;
	}

	String getId() {
		return _id;
	}

	String getName() {
		return _name;
	}

	boolean isSort() {
		return _sort;
	}

	void setSort(boolean sort) {
		_sort = sort;
	}

	boolean isAscending() {
		return _ascending;
	}

	void setAscending(boolean ascending) {
		_ascending = ascending;
	}

	boolean isVisible() {
		return _visible;
	}

	void setVisible(boolean visible) {
		_visible = visible;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SortData && ((SortData) obj)._id.equals(_id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	private final String _id;
	private final String _name;
	private boolean _sort;
	private boolean _ascending;
	private boolean _visible;
}
