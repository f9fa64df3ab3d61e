/*
 * Makes an ExpandBar behave like an accordion by remembering the one expanded item. Expanding
 * another item collapses the remembered one, collapsing the remembered item clears it, and
 * setExpandedItem performs the same swap from code.
 */
package com.dalvinia.swt.events;

import com.dalvinia.util.Utils;

import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

public class SingleExpansionBarSelectionHandler implements ExpandListener {
	public void itemCollapsed(ExpandEvent evt) {
		if (evt.item.equals(_expanded_item)) {
			_expanded_item = null;
		}
	}

	public void itemExpanded(ExpandEvent evt) {
		ExpandItem nextitem = (ExpandItem)evt.item;
		// Re-expanding the remembered item returns early, so an item is never collapsed by its own
		// expansion.
		if (nextitem.equals(_expanded_item)) return;
		ExpandItem collapse = _expanded_item;
		_expanded_item = nextitem;
		if (collapse != null) collapse.setExpanded(false);
	}

	public void setExpandedItem(ExpandItem item) {
		if (Utils.equal(item, _expanded_item)) return;
		ExpandItem collapse = _expanded_item;
		_expanded_item = item;
		if (collapse != null) collapse.setExpanded(false);
		if (item != null) item.setExpanded(true);
	}

	public void attachTo(ExpandBar bar) {
		bar.addExpandListener(this);
	}

	public ExpandItem getExpandedItem() {return _expanded_item;}

	private ExpandItem _expanded_item;
}
