/*
 * Holds the display options of a field viewer: which part of each transaction is shown, how much
 * of the tree is expanded, which menus appear and which columns are visible. Column visibility is
 * a map keyed by the ids in FieldViewer.COLUMN_IDS; ids not in the map count as visible. Tree-only
 * mode, fixed at construction, switches the map to the name column alone.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ViewerSorter;

public class FieldViewerContext {
	private boolean _name_view = false;
	private boolean _show_request = true;
	private boolean _show_nvp_children_in_tree = false;
	private boolean _show_only_tree = false;
	private boolean _show_only_headers = false;
	private boolean _show_footer = true;
	private boolean _show_show_in_editor_menu = false;
	private boolean _show_edit_menu = true;
	private boolean _expand_all = false;
	private HashMap<String, Boolean> _column_visible = 
		new HashMap<String, Boolean>();
	private HashMap<FieldType, Boolean> _show_field_type = 
		new HashMap<FieldType, Boolean>();
	
	public FieldViewerContext() {
		// default settings - show all columns
		showAllColumns();
	}
	
	/**
	 * Goes through setShowOnlyTree so the column map is filled either way: tree-only leaves just
	 * the name column visible, otherwise all columns are shown.
	 */
	public FieldViewerContext(boolean show_nvp_children_in_tree, boolean show_only_tree, boolean show_footer) {
		_show_nvp_children_in_tree = show_nvp_children_in_tree;
		setShowOnlyTree(show_only_tree);
		_show_footer = show_footer;
	}

	public FieldViewerContext(boolean flat_view) {
		// default settings - show all columns
		showAllColumns();
	}
	
	public boolean isShowNvpChildrenInTree() {
		return _show_nvp_children_in_tree;
	}

	public boolean isShowOnlyTree() {
		return _show_only_tree;
	}
	
	private void setShowOnlyTree(boolean show_only_tree) {
		_show_only_tree = show_only_tree;
		if(_show_only_tree) {
			showOnlyColumn(FieldViewer.COLUMN_ID_NAME);
		} else {
			showAllColumns();
		}
	}
    
	public void setShowOnlyHeaders(boolean show_only_headers) {
		_show_only_headers = show_only_headers;
	}

	public boolean isShowOnlyHeaders() {
		return _show_only_headers;
	}

	public boolean showFooter() {
		return _show_footer;
	}
	
	public void setColumnVisible(
			String column_id, boolean show_type_column){
		_column_visible.put(column_id, show_type_column);
	}

	/**
	 * Hides every known column first, so for example showOnlyColumn("type") leaves exactly one
	 * visible entry.
	 */
	public void showOnlyColumn(String column_id) {
		hideAllColumns();
		_column_visible.put(column_id, true);
	}
	
	public void showAllColumns() {
		for(String id : FieldViewer.COLUMN_IDS) {
			_column_visible.put(id, true);
		}
	}
	
	private void hideAllColumns() {
		for(String id : FieldViewer.COLUMN_IDS) {
			_column_visible.put(id, false);
		}
	}
	
	/**
	 * Unknown ids count as visible, so a column added without an entry in the map still shows.
	 */
	public boolean isColumnVisible(String column_id) {
		try{
			Boolean visible = _column_visible.get(column_id);
			if(visible == null) { 
				return true;
			}
			return visible.booleanValue();
		} catch(IndexOutOfBoundsException e) {
			return true;
		}
	}
	
	/**
	 * Counts only entries stored in the map; with the default constructor all nine known columns
	 * are present and visible, giving 9.
	 */
	public int numVisibleColumns() {
		int result = 0;
		for(Map.Entry<String, Boolean> visible : _column_visible.entrySet()){
			if(visible.getValue()) result++;
		}
		return result;
	}

	
	public void showRequest(boolean show_request) {
		_show_request = show_request;
	}

	public boolean isShowRequest() {
		return _show_request;
	}
	
	/**
	 * Sets the same flag for every FieldType value.
	 */
	public void showAllFieldTypes(boolean show) {
		for(FieldType type : FieldType.values()) {
			_show_field_type.put(type, show);
		}
	}

	/**
	 * Returns a new default sorter on each call.
	 */
	public ViewerSorter getSorter() {
		return new ViewerSorter();
	}
	
	public boolean isNameView() {
		return _name_view;
	}

	/**
	 * Reads the same flag as isShowOnlyHeaders; FieldViewer uses this one to choose header
	 * expansion and the other to choose which transaction to show.
	 */
	public boolean isHeadersView() {
		return _show_only_headers;
	}

	public boolean isShowInEditorMenuEnabled() {
		return _show_show_in_editor_menu;
	}
	
	public void setShowInEditorMenuEnabled(boolean enabled) {
		_show_show_in_editor_menu = enabled;
	}

	public boolean isShowEditMenu() {
		return _show_edit_menu;
	}

	public void setShowEditMenu(boolean show_edit_menu) {
		_show_edit_menu = show_edit_menu;
	}

	public boolean isExpandAll() {
		return _expand_all;
	}

	public void setExpandAll(boolean expand_all) {
		_expand_all = expand_all;
	}	
}
