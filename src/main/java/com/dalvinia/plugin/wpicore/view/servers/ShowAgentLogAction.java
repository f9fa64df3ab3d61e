/*
 * Opens the diagnostic log of each selected server-table row in a plain text editor. The
 * constructor adds a post-selection listener to the table's viewer, so the action is enabled only
 * when every selected element gets a non-null log input from the table's current data provider.
 * run reads the selection again, asks the same provider for each element's editor input and opens
 * each one on the view's workbench page. Because the exception is caught outside the loop, the
 * first editor that fails to open stops the loop, and the error is logged and shown in a dialog.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.WPImageCache;

import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/** Action for the server table view (and specifically, for any table provider).  Shows logging
information for an agent on this server. */
class ShowAgentLogAction extends Action
{
	/** Install the action on the table and initialize it with selection and enabledness information.
	 @param a_table Table to show. */
	public ShowAgentLogAction (final ServerTable a_table)
	{
		super (TextFactory.getText ("Show_Log"),
				WPImageCache.getInstance().getImageDescriptor ("text.png"));
		Assert.isNotNull (a_table, "table");
		_table = a_table;
		// Starts disabled because no selection event has fired yet; only the listener below
		// recomputes enablement.
		setEnabled (false);
		_table.getViewer().addPostSelectionChangedListener (new ISelectionChangedListener()
		{

			/* @see
			org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.
			viewers.SelectionChangedEvent) */
			@Override
			public void selectionChanged (final SelectionChangedEvent a_event)
			{
				setEnabled (shouldEnableFor (a_event.getSelection()));
			}

			private boolean shouldEnableFor (final ISelection a_selection)
			{
				// An empty or non-structured selection disables the action, and so does any single
				// element whose provider returns no log.
				if (a_selection.isEmpty() || (!(a_selection instanceof StructuredSelection))) return false;
				// The provider is read when the event fires, so a provider swapped in by
				// setTableProvider is used from the next selection change on.
				ServerTableProvider dataprovider = _table._table_data_provider;
				for (Iterator<?> it = ((StructuredSelection) a_selection).iterator(); it.hasNext(); )
					if (dataprovider.getDiagnosticLog (it.next()) == null) return false;
				return true;
			}
		});
	}

	/** @see org.eclipse.jface.action.Action#run() */
	@Override
	public void run()
	{
		ISelection selection = _table.getViewer().getSelection();
		if (selection.isEmpty()) return;
		if (! (selection instanceof StructuredSelection)) return;
		IWorkbenchPage page = _table._view.getSite().getPage();
		ServerTableProvider dataprovider = _table._table_data_provider;
		try
		{
			for (Iterator<?> it = ((StructuredSelection) selection).iterator(); it.hasNext(); )
			{
				IEditorInput input = dataprovider.getDiagnosticLog (it.next());
				// The provider may have changed since enablement was last computed, so elements
				// without a log are skipped instead of ending the run.
				if (input == null) continue;
				page.openEditor (input, PLAIN_TEXT_EDITOR_ID, true);
			}
		}
		catch (PartInitException ex)
		{
			// One status goes to both the plugin log and the error dialog, with the exception
			// attached for its details.
			IStatus status = new Status (IStatus.ERROR, "com.dalvinia.wpicore", ex.getLocalizedMessage(),
					ex);
			WpiCore.getDefault().getLog().log (status);
			ErrorDialog.openError (_table.getViewer().getControl().getShell(), null, null, status);
		}
	}

	final ServerTable _table;
	private final static String PLAIN_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";
}
