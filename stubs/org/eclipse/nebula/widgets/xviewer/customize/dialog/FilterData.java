// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

/**
 * One row of the column filter section: a column and its filter text. Rows are equal when their
 * column ids are.
 */
class FilterData {

	FilterData(String id, String name, String filter_text, boolean visible) {
		_id = id;
		_name = name;
		_filter_text = filter_text;
		_visible = visible;
	}

	String getId() {
		return _id;
	}

	String getName() {
		return _name;
	}

	String getFilterText() {
		return _filter_text;
	}

	void setFilterText(String filter_text) {
		_filter_text = filter_text;
	}

	boolean isVisible() {
		return _visible;
	}

	void setVisible(boolean visible) {
		_visible = visible;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FilterData && ((FilterData) obj)._id.equals(_id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	private final String _id;
	private final String _name;
	private String _filter_text;
	private boolean _visible;
}
