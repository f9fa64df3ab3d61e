/*
 * Declares the callbacks, each passed a TableListener where one applies, that a table or tree
 * owner implements: cell selection and modification, key presses and releases with the text before
 * them, edit start and finish notices, and per-cell editability and combo choices.
 */
package com.dalvinia.swt;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

public interface TableUser
{
	public void columnSelected(TableListener listener, int columnIdx, TableItem item);

	public void columnSelected(TableListener listener, int columnIdx, TreeItem item);

	public void columnModified(TableListener lister, String oldText, int row, int column);

	public void columnModified(TableListener listener, String value, Object element, int column);

	public Object getEmptyRowItem();

	public void keyPressed(KeyEvent e, int column, int row, String prevText);
	
	public void keyReleased(KeyEvent e, int column, int row, String prevText);

	public boolean isEditable(Object item, int columnidx);

	public void editStarted();

	public void editCompleted();

	public ComboData getComboItems(int row, int column);
}
