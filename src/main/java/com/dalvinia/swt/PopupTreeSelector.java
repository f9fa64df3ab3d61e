package com.dalvinia.swt;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Popup shell holding a single-select checkbox tree. A quick click or Return records the selected
 * item's data and the checked items' data, then hides the shell. Escape clears only the selected
 * data.
 */
public class PopupTreeSelector extends PopupShell {

	private final Control 				_parent;
	private Tree						_tree;
	/**
	 * Time of the last expand, collapse or check-toggle selection. 0 means none has happened yet.
	 */
	int 								_last_tree_event;
	
	/**
	 * Events that follow a tree event within this time are treated as part of it. (in ms)
	 */
	private static final int EVENT_SEPERATION_TIME_MS = 100;
	
	public PopupTreeSelector(Control parent) {

		super(parent.getShell());
		_parent = parent;
	}
	
	protected Control createContents(final Shell shell) {

		_tree = new Tree(shell, SWT.SINGLE | SWT.CHECK);

		shell.addControlListener(new ControlListener() {

			public void controlMoved(ControlEvent e) {

			}

			// Keep the tree filling the whole client area of the popup shell
			public void controlResized(ControlEvent e) {

				Rectangle shell_size = shell.getClientArea();
				_tree.setSize(shell_size.width, shell_size.height);
			}

		});

		_tree.addTreeListener(new TreeListener() {

			// Remember when an item was collapsed so that the selection event it causes is ignored
			public void treeCollapsed(TreeEvent e) {

				_last_tree_event = e.time;
			}

			// Remember when an item was expanded so that the selection event it causes is ignored
			public void treeExpanded(TreeEvent e) {

				_last_tree_event = e.time;
			}

		});

		_tree.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {

				// Expanding or collapsing also fires a selection event. Ignore it so the popup
				// stays open.
				if (isInTreeEvent(e))
					return;

				// Set by any key press, so a keyboard-driven selection only moves the highlight.
				if (_key_selection) {
					// Don't shut down the popup, and don't record data here; do that if/when the user hits RETURN or ESCAPE
					_key_selection = false;
					return;
				}
				else if (e.detail == 0) {
					recordSelections();
					shell.setVisible(false);
				}
				else
					_last_tree_event = e.time;
			}

		});

		_tree.addMouseListener(new MouseListener() {

			public void mouseDown(MouseEvent e) {

				_down_time = e.time;
			}

			public void mouseUp(MouseEvent e) {

				// Reset so that a mouseUp without a fresh mouseDown never counts as a click.
				int last_down = _down_time;
				_down_time = 0;

				if (isInTreeEvent(e))
					return;

				// Close only when the button is released less than 100 ms after it went down.
				if (coalesceEvent(last_down, e)) {
					recordSelections();
					shell.setVisible(false);
					return;
				}
			}

			public void mouseDoubleClick(MouseEvent e) {
			}

			private int _down_time = 0;

		});

		_tree.addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {

				_key_selection = true;

				if (e.character == SWT.CR) {
					// When the user hits return, accept the current value and close
					recordSelections();
					shell.setVisible(false);
				}
				else if (e.character == SWT.ESC) {
					// When the user hits escape, discard the selected data and close
					_selected_data = null;
					shell.setVisible(false);
				}
			}

		});

		return _tree;
	}

	/**
	 * Calculate and set the position of this popup selector box
	 * based on the space available and give the bounding rectangle
	 * of the parent widget.
	 * 
	 * @param bounds the bounding rectangle of the parent
	 */
	protected void calculateAndSetPosition(Rectangle bounds) {

		Display display = getDisplay();
		Rectangle screen_size = display.getBounds();

		// use this screencode to restrict this tree to a single screen
		Monitor []monitors = display.getMonitors();

		// Use the first monitor that holds both corners of the parent. Otherwise keep the whole
		// display bounds.
		for (Monitor monitor : monitors) {

			Rectangle monitorbounds = monitor.getBounds();

			if (monitorbounds.contains(bounds.x, bounds.y) &&
					monitorbounds.contains(bounds.x + bounds.width, bounds.y + bounds.height)) {

				screen_size = monitorbounds;
				break;
			}
		}

		Point child_size = getChildSize(bounds);
		// Keeps a 30 px margin. For a screen with y=0 and height 1080, and a parent at y=500 with
		// height 20: below = 1080-520-30 = 530 and above = 500-30 = 470.
		int space_below = screen_size.y + screen_size.height - (bounds.y + bounds.height) - 30;
		int space_above = bounds.y - screen_size.y - 30;

		int tree_y_loc;

		// Place the tree above only when it doesn't fit below and there is more room above
		if ( ( space_above > space_below ) && (child_size.y > space_below ) ) {

			// OK, the tree will be placed above the parent field; if the height is more than
			// the space above the parent, just resize it to the space above
			if (child_size.y > space_above)
				child_size.y = space_above;
			else
				child_size.y += 2;

			// The popup's bottom edge meets the parent's top edge.
			tree_y_loc = bounds.y - child_size.y;
		}
		else {

			// The tree will be placed below the parent field; if the height is more than
			// the space below the parent, just resize it to the space below
			if (child_size.y > space_below)
				child_size.y = space_below;
			else
				child_size.y += 2;

			tree_y_loc = bounds.y + bounds.height;
		}

		// Finally, be sure that the popup is at least the minimum width
		if (child_size.x < getMinWidth())
			child_size.x = getMinWidth();

		// Left-aligned with the parent. The x position is not clamped to the screen.
		int tree_x_loc = bounds.x;
		// Set the tree size large enough to be seen properly
		setBounds(tree_x_loc, tree_y_loc, child_size.x, child_size.y);
	}

	/*
	 * This method returns true if the event handler should return
	 * without doing anything.
	 */
	boolean isInTreeEvent(TypedEvent evt) {

		return (coalesceEvent(_last_tree_event, evt));
	}

	/*
	 * This routine returns true if the event should be thought of
	 * as part of the tree collapse or expand.
	 */
	static boolean coalesceEvent(int last_event_time, TypedEvent event) {

		// A time of 0 means no prior event. For example, last=1000 and event=1080 gives 80 < 100,
		// so the event is coalesced.
		if ((last_event_time != 0) && ((event.time - last_event_time) < EVENT_SEPERATION_TIME_MS))
			return(true);

		return(false);
	}
	
	private void recordSelections() {
		
		// Only the first selected item is used, since the tree is SWT.SINGLE.
		TreeItem[] selections = _tree.getSelection();
        if (selections == null || selections.length == 0) {
        	_selected_data = null;
        }
        else {
        	_selected_data = selections[0].getData();
        }
        
        // get checked items in tree
        _checked_items = new ArrayList<Object>();
        recordCheckedItemData(_tree.getItems(), _checked_items);
	}
	
	private void recordCheckedItemData(TreeItem[] items, ArrayList<Object> checked_item_data) {
		
		if (items == null) return;
		
		for(TreeItem item : items) {
			
			recordCheckedItemData(item, checked_item_data);
		}
	}
	
	/**
	 * Depth-first walk over all children, including those under collapsed items.
	 */
	private void recordCheckedItemData(TreeItem item, ArrayList<Object> checked_item_data) {
		
		if (item == null) return;
		
		if (item.getChecked()) {
			
			_checked_items.add(item.getData());
		}
		
		recordCheckedItemData(item.getItems(), checked_item_data);
	}

	/**
	 * Get the raw data object that was selected last from the provided
	 * tree.
	 * 
	 * @return The raw data object that was last selected.
	 */
	public Object getSelectedData() {
		
		return _selected_data;
	}
	
	/**
	 * Null until the first selection is recorded.
	 */
	public ArrayList<Object> getCheckedItemData() {
		
		return _checked_items;
	}

	public void setRootItem(TreeItem root_item) {
		
		_tree.setTopItem(root_item);
	}

	public void select(TreeItem tree_item) {

		// Cleared so that no stale value is returned until the user confirms again.
		_selected_data = null;
		_tree.setSelection(new TreeItem[] { tree_item });
	}

	public Tree getTree() {
		
		return _tree;
	}
	
	/**
	 * Requires at least one top-level item, because item 0 supplies the row height. The width
	 * always equals the parent's width.
	 */
	protected Point getChildSize(Rectangle rect) {
		
		int num_items = 0;
		int max_width = 0;
		
		for (TreeItem item : _tree.getItems()) {
			
			num_items = num_items + getExpandedItemCount(item);
			
			int tree_width = getMaxItemWidth(item);
			if (tree_width > max_width)
				max_width = tree_width;
		}
		
		// Height is the row height times the counted rows, plus 10.
		return new Point(_parent.getSize().x, _tree.getItems()[0].getBounds().height * num_items + 10);
	}
	
	/**
	 * Counts the item and every descendant reachable through expanded items. An expanded item with
	 * 3 collapsed children gives 4.
	 */
	private int getExpandedItemCount(TreeItem root_item) {
		
		int count = 0;
		
		if (root_item == null)
			return count;
		
		count = count + 1;
		
		if (!root_item.getExpanded()) {
			
			return count;
		}
		
		for(TreeItem item : root_item.getItems()) {
			
			count = count + getExpandedItemCount(item);
		}
		
		return count;
	}
	
	/**
	 * Widest bounds among the item and its descendants reachable through expanded items.
	 */
	private int getMaxItemWidth(TreeItem root_item) {
		
		if (root_item == null)
			return 0;
		
		int width = 0;
		width = root_item.getBounds().width;
		
		if (!root_item.getExpanded())
			return width;
		
		for(TreeItem item : root_item.getItems()) {
			
			int child_width = getMaxItemWidth(item);
			
			if (child_width > width)
				width = child_width;
		}
		
		return width;
	}

	private Object _selected_data = null;
	private boolean _key_selection = false;
	private ArrayList<Object> _checked_items;
	
}
