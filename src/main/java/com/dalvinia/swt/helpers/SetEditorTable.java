package com.dalvinia.swt.helpers;

import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A helper class for SWT table editors based on a set. This class assumes the link 
 * between the editor table and the backing set and maintains the link consistent
 * throughout the operation of the inner table manager.
 */
public abstract class SetEditorTable implements TableManagerListener {

	/**
	 * Create a new editor table linked to the given collection. In general, 
	 * the collection should have the following properties: 
	 * <p><ul>
	 * <li>iterator() and add() methods must be fast, since they are used extensively by the
	 * editor table. To make sure, use HashedSet instances. A LinkedHashMap is also good, since
	 * it maintains insertion order and still provides fast lookups</li>
	 * <li>eq() - comparing, to be exact</li>
	 * <li>hashCode() must be consistent with equals, otherwise add() will perform poorly</li>
	 * <li>add method has no default checks for identity</li>
	 * <ul><p>
	 * Once an editor table created associating it with that collection, no modifications are
	 * allowed on the collection other than through the editor table. Behavior after such 
	 * exceptional operations are undefined.
	 * <p>
	 * @param items
	 */
	public SetEditorTable (Set items) {
		// _table_manager was built by its field initializer before this body ran, so it received
		// this listener while _items was still null.
		_items = items;
		_table_manager.excludeBaseStyle (SWT.VIRTUAL);
	}
	
	public void dataChanged () {
		_changed = true;
	}
	
	/**
	 * Removes the user selection from the set and triggers the table manager to update 
	 * the table based on the backing collection.
	 */
	public void removeSelection () {
		// removingElements drops the selection from the set before the table is told, keeping both
		// in step.
		IStructuredSelection selection = (IStructuredSelection) _table_manager.getViewer ().getSelection ();
		_table_manager.removeItems (removingElements (selection).toArray ());
		dataChanged ();
	}
	
	/**
	 * A convenient function for getting a handle on the collection portion affected 
	 * by a remove operation. This method seemed important since parent classes usually
	 * need to know that to properly handle low level updates
	 * @param selection
	 * @return
	 */
	protected Collection removingElements (IStructuredSelection selection) {
		// removeSelection relies on this removing the elements from the set; overrides must keep
		// doing so.
		Collection c = selection.toList ();
		_items.removeAll (c);
		return c;
	}
	
	public void updateElements () {
		// Pushes a fresh array from getElements, so subclass ordering applies on every refresh.
		_table_manager.setInput (getElements ());
	}
	
	/**
	 * Create a new appropriately typed element. This is used to programmatically
	 * create new rows and append them to the backing collection for subsequent editing.
	 * It MUST BE NULL for read only editor tables so that the row add functionality
	 * will not create new rows.
	 * @return
	 */
	protected abstract Object createNewRowElement ();
	
	/**
	 * Programmatically create a new row and enter editting mode to append an entry to
	 * the end of the table.
	 */
	public void createNewRow () {
		// The new row is opened for editing only when auto edit is on, which is the default.
		_table_manager.addItem (createNewRowElement (), _auto_edit_new_row);
	}
	
	// implements TableManagerListener
	@Override
	public void columnModified (String text, Object item, int column) {
	}

	// implements TableManagerListener
	@Override
	public void columnSelected (int columnIndex) {
	}

	// implements TableManagerListener
	@Override
	public void editCompleted () {
		// Every finished cell edit marks the data dirty.
		dataChanged ();
	}

	// implements TableManagerListener
	@Override
	public void editStarted () {
	}

	// implements TableManagerListener
	@Override
	public RGB getBackground (Object element, int column) {
		return null;
	}

	// implements TableManagerListener
	@Override
	public Listener getColumnListener (int column) {
		return null;
	}

	// implements TableManagerListener
	@Override
	public ComboData getComboItems (int column, int row) {
		return null;
	}

	// implements TableManagerListener
	@Override
	public Object[] getElements () {
		// Returns a new array each call, so callers may reorder it without touching the set.
		return _items.toArray ();
	}

	@Override
	// implements TableManagerListener
	public Object getEmptyRowItem () {
		return null;
	}

	// implements TableManagerListener
	@Override
	public RGB getForeground (Object element, int column) {
		return null;
	}

	// implements TableManagerListener
	@Override
	public Image getImage (Object item, int columnIndex) {
		return null;
	}

	// implements TableManagerListener
	@Override
	public String getTooltip (Object item, int columnIndex) {
		return null;
	}

	// implements TableManagerListener
	@Override
	public void handleEvent (Event e) {
	}

	// implements TableManagerListener
	@Override
	public void initializeItem (Object element) {
	}

	// implements TableManagerListener
	@Override
	public boolean isEditable (Object item, int columnIndex) {
		return true;
	}

	// implements TableManagerListener
	@Override
	public void keyPressed (KeyEvent e, int row, int column, String text) {
	}

	// implements TableManagerListener
	@Override
	public void keyReleased (KeyEvent e, int row, int column, String text) {
	}

	// implements TableManagerListener
	@Override
	public boolean validToSave () {
		// Always false here; subclasses that can save must override it.
		return false;
	}
	
	public Set getItems () {
		return _items;
	}
	
	/**
	 * Set the internal collection of elements to the specified set. The table will 
	 * automatically update based on the new input.
	 * @param s
	 */
	protected void setItems (Set s) {
		Assert.isNotNull (s);
		// The same set instance skips the refresh; after changing its contents call updateElements
		// instead.
		if (_items == s)
			return;
		_items = s;
		updateElements ();
	}
		
	public void setKeepBlankFields (boolean keep) {
		_keep_blank_fields = keep;
	}
	
	public void setAutoEditNewRows (boolean edit) {
		_auto_edit_new_row = edit;
	}
	
	public final TableManager _table_manager = new TableManager (this);
	
	private Set _items;
	
	/**
	 * Dirty flag set by edits and removals; nothing in this class clears it.
	 */
	public boolean _changed = false;
	
	/**
	 * False by default, so subclasses drop rows whose text ends up empty.
	 */
	protected boolean _keep_blank_fields = false;
	private boolean _auto_edit_new_row = true;
}
