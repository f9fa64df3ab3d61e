/*
 * Base for buttons that act on the server table's selection. Construction registers the helper as
 * the button's selection listener. `updateEnableState` enables the button only when the table is
 * modifiable and the subclass accepts the selection.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

abstract class ServerSelectionHelper extends SelectionAdapter
{
	ServerSelectionHelper(final Button button, final ServerTable table)
	{
		_button=button;
		_table=table;		
		_button.addSelectionListener(this);		
	}
	
	protected StructuredSelection getSelection()
	{
		// The cast assumes the viewer always returns a `StructuredSelection`.
		return (StructuredSelection)_table.getViewer().getSelection();
	}
	
	protected abstract boolean canOperateOnSelection();
	
	@Override
	public abstract void widgetSelected(SelectionEvent evt);
	
	void updateEnableState(final boolean table_is_modifiable)
	{
		// When the table is not modifiable, `canOperateOnSelection` is not called at all.
		this._button.setEnabled(table_is_modifiable && canOperateOnSelection());
	}
	
	final Button _button;
	final ServerTable _table;
}
