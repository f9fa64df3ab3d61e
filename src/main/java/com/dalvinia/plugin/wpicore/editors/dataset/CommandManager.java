/*
 * Wires the standard cut, copy, paste and delete commands to a dataset editor pane. It tracks the
 * selected row count and selected field reported by the table viewer, and re-evaluates copy, cut
 * and delete enablement on each change. Paste enablement is recomputed only through
 * refreshPasteState, which the copy and cut handlers call. Copy puts the selected rows on a
 * clipboard in three formats. Paste and removals run as operations through the pane's operation
 * support so they can be undone. The clipboard is disposed together with the pane's control.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

final class CommandManager
{
    CommandManager(DatasetEditorPane editor)
    {
	_editor = editor;
	Control ctrl = editor.getControl();
	// The clipboard is tied to the control's display and freed by the dispose listener below.
	_clipboard = new Clipboard(ctrl.getDisplay());
	getTableViewer().addRowSelectionListener(new DatasetTableViewer.DatasetSelectionListener() {
	    @Override public void selectionChanged(DatasetTableViewer viewer, int rowsselected, int selectedFieldIndex) { updateSelection(rowsselected, selectedFieldIndex); }
	});
	ctrl.addDisposeListener(new DisposeListener() {
	    @Override public void widgetDisposed(DisposeEvent e) { _clipboard.dispose(); }
	});
    }
    public Collection<IHandlerActivation> registerHandlers(IHandlerService service)
    {
	// Returns the four activations in the order cut, copy, paste, delete.
	return Arrays.asList(new IHandlerActivation[] {
		service.activateHandler("org.eclipse.ui.edit.cut", _cut),
		service.activateHandler("org.eclipse.ui.edit.copy", _copy),
		service.activateHandler("org.eclipse.ui.edit.paste", _paste),
		service.activateHandler("org.eclipse.ui.edit.delete", _delete)});
    }

    void refreshPasteState()
    {
	// The handler ignores its argument and recomputes enablement from testCanPaste.
	_paste.setEnabled(null);
    }
    void performCopy()
    {
	DatasetRowSelectionSnapshot snapshot = getSnapshot();
	// HTML and tab-separated text go to general consumers; the snapshot object is the only format
	// that paste reads back.
	_clipboard.setContents(new Object[] { snapshot.getHtml(), snapshot.getTsv(), snapshot },
		new Transfer[] { HTMLTransfer.getInstance(), TextTransfer.getInstance(), DATASET_ROW_TRANSFER});
    }
    void updateSelection(int rows, int field)
    {
	_row_selection_count = rows;
	_selected_field = field;
	// Only copy, cut and delete depend on the selection; paste depends on clipboard content and
	// write access.
	_copy.setEnabled(null);
	_cut.setEnabled(null);
	_delete.setEnabled(null);
    }
    class CopyHandler extends AbstractHandler
    {
	public void setEnabled(Object evaluationContext)
	{
	    setBaseEnabled(testCanCopy());
	}
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
	    performCopy();
	    refreshPasteState();
	    return null;
	}
    }
    boolean testCanCopy()
    {
	// Copy needs at least one selected row but no write access.
	if (_row_selection_count>0)
	    return true;
	return false;
    }
    class PasteHandler extends AbstractHandler
    {
	public void setEnabled(Object evaluationContext)
	{
	    setBaseEnabled(testCanPaste());
	}
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
	    performPaste();
	    return null;
	}
    }
    boolean testCanPaste()
    {
	// Paste needs a writable repository and a dataset-row snapshot among the clipboard's types;
	// HTML or plain text alone does not enable it.
	if (!_editor._repo.isWriteEnabled())
	    return false;
	for (TransferData td : _clipboard.getAvailableTypes())
	{
	    if (DATASET_ROW_TRANSFER.isSupportedType(td))
		return true;
	}
	return false;
    }
    class CutHandler extends AbstractHandler
    {
	public void setEnabled(Object evaluationContext)
	{
	    // Cut needs both write access and at least one selected row.
	    setBaseEnabled(testCanDeleteRows()&&testCanCopy());
	}
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
	    // The copy runs before removal so the rows are captured while still selected.
	    performCopy();
	    performRemoveRows();
	    refreshPasteState();
	    return null;
	}
    }
    class DeleteHandler extends AbstractHandler
    {
	public void setEnabled(Object evaluationContext)
	{
	    // With a removable field and no selected rows, delete is enabled; with a removable field
	    // and selected rows both tests are true, so it is disabled.
	    setBaseEnabled(testCanDeleteField()^testCanDeleteRows()); // don't both delete field and delete rows
	}
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
	    performDelete();
	    return null;
	}
    }
    boolean testCanDeleteRows()
    {
	if (!_editor._repo.isWriteEnabled())
	    return false;
	if (_row_selection_count>0)
	    return true;
	return false;
    }
    boolean testCanDeleteField()
    {
	return _editor.isRemoveFieldAllowed(_selected_field);
    }

    void performPaste()
    {
	DatasetRowSelectionSnapshot snapshot = (DatasetRowSelectionSnapshot)_clipboard.getContents(DATASET_ROW_TRANSFER);
	if (snapshot==null) // paste was enabled via isSupportedType, yet getContents found nothing
	{
	    Debug.log.out("DatasetCommandManager - no dataset rows on clipboard?");
	    _editor.getControl().getDisplay().beep();
	    return;
	}
	// Running through operation support makes the paste undoable.
	_editor._operation_support.runOperation(new PasteDatasetRowsOperation(_editor, snapshot));
    }
    void performRemoveRows()
    {
	_editor._operation_support.runOperation(new RemoveDatasetRowsOperation(_editor));
    }
    void performRemoveField()
    {
	// Uses the field index last reported by the selection listener.
	_editor._operation_support.runOperation(new RemoveDatasetFieldOperation(_editor, _selected_field));
    }

    void performDelete()
    {
	// Both checks run in sequence; the delete handler is only enabled when exactly one of them
	// holds.
	if (testCanDeleteRows())
	    performRemoveRows();
	if (testCanDeleteField())
	    performRemoveField();
    }

    private DatasetRowSelectionSnapshot getSnapshot()
    {
	return new DatasetRowSelectionSnapshot(getTableViewer());
    }

    private DatasetTableViewer getTableViewer()
    {
	return _editor._table;
    }
    private final CutHandler _cut = new CutHandler();
    private final CopyHandler _copy = new CopyHandler();
    private final PasteHandler _paste = new PasteHandler();
    private final DeleteHandler _delete = new DeleteHandler();
    private final DatasetEditorPane _editor;
    private int _row_selection_count = 0;
    /**
     * Stays -1 until the viewer reports a selected field.
     */
    private int _selected_field = -1;
    final Clipboard _clipboard;
    /**
     * Static, so every manager uses the same transfer type for row snapshots.
     */
    private static final ObjectTransfer DATASET_ROW_TRANSFER = new ObjectTransfer(DatasetRowSelectionSnapshot.class);
}
