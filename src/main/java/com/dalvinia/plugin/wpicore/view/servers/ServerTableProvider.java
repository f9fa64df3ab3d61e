package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.ui.IEditorInput;

/**
 * Supplies the data for a ServerTable and decides how the viewer handles checked/unchecked.
 */
@SuppressWarnings("nls")
abstract class ServerTableProvider  {
	// The listener we attach to the CheckboxTableViewer to manage how the checked state
	// of the checkmarks is to be handled.  Changes are deferred to the provider.
	private class CheckListener implements ICheckStateListener {
		CheckListener(ServerTable table) {
			_table = table;
		}

		private final ServerTable _table;

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
		 */
		@Override public void checkStateChanged(CheckStateChangedEvent evt) {
			Object element = evt.getElement();
			CheckboxTableViewer viewer = (CheckboxTableViewer)evt.getCheckable();

			// Reject any attempts to change the check states on this dialog for grayed items
			if (viewer.getGrayed(element)) {
				// The viewer has already toggled the box, so it is put back to the provider's
				// enabled state.
				viewer.setChecked(element, isElementEnabled(element));
				return;
			}

			// Items only become grayed when they cannot be changed by the user.  If the item is
			// not grayed then pass the request on to the provider.
			processEnableChangeRequest(_table, element, evt.getChecked());
		}
	};

	/**
	 * A null value stays null rather than becoming the text "null".
	 */
	protected static String toOptionalString(Object value) {
		String result = null;
		if (value != null) {
			result = value.toString();
		}
		return result;
	}

	ServerTableProvider(LoadtestResult result) {
		// Rejects a missing result at construction, so _result is never null.
		if (result == null) throw new NullPointerException();
		_result = result;
	}

	/**
	 * By default the request is ignored and the element's enabled state in the model stays
	 * unchanged.
	 */
	protected void processEnableChangeRequest(ServerTable table, Object element, boolean target_state) {
		// no action by default
	}

	public void attachTo(ServerTable table) {
		// Each attach creates a new listener, and detachFrom removes only the latest one. Attach
		// and detach must therefore be paired, as setProvider does.
		_check_listener = new CheckListener(table);
		table.getViewer().addCheckStateListener(_check_listener);
	}

	public void detachFrom(ServerTable table) {
		table.getViewer().removeCheckStateListener(_check_listener);
	}

	public ICellModifier getCellModifier(ServerTable table) {
		// With a null modifier and no editors, the table stays read-only.
		return null;  // no cell editor
	}

	public CellEditor[] getCellEditors(ServerTable table) {
		return new CellEditor[0];
	}

	/**
	 * Returns a list of elements corresponding to expected elements in a table
	 *
	 *
	 * @return A list of input elements
	 */
	public abstract Object[] getElements();

	/**
	 * False grays every row and rejects check changes.
	 */
	public abstract boolean isModifiable();

	// Returns the current index of the activity in the current list (used for
	// color, etc).  If the activity is no longer in the list then return
	// a value < 0.
	public abstract int lookupActivityId(Object element);

	public abstract String getText(Object element, int col);

	public abstract boolean isElementEnabled(Object element);

	/**
	 * Returns the tooltip associated with the element and column to be shown
	 *
	 * @param element
	 * @param colIndex
	 * @return The string for the tooltip
	 */
	public abstract String getTooltip(Object element, int colIndex);

	/**
	 * Controls the CPU, memory, disk, network and version columns.
	 */
	public abstract boolean areStatisticsVisible();

	public abstract MetricSetMap getMetricSetMap();

	/**
	 * Called to complete the detachment.  The provider should complete any required
	 * cleanup in this call.  Optional.
	 *
	 */
	public void completeDetachment() {
	}

	/**
	 * Returns the diagnostic log associated with element.
	 *
	 * @param element
	 * @return Returns the diagnostic log for the element.
	 */
	public abstract IEditorInput getDiagnosticLog(Object element);

	/**
	 * Null until attachTo is called.
	 */
	private ICheckStateListener _check_listener;

	final LoadtestResult _result;
}
