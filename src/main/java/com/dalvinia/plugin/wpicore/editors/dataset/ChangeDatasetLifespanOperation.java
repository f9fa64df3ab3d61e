/*
 * Undoable operation that sets the dataset's lifespan and keeps the previous value, captured in
 * execute. execute changes only the dataset. redo and undo also move the pane's lifespan selector
 * to the index that DataSet.getLifespanIndexForID gives for the value applied, so the widget
 * matches the dataset.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class ChangeDatasetLifespanOperation extends AbstractOperation
{
    public ChangeDatasetLifespanOperation(DatasetEditorPane editor, int lifespan)
    {
	super(TextFactory.getText("DatasetEditor.changelifespan"));
	_editor = editor;
	_lifespan = lifespan;
    }

    @Override public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	// The old lifespan is captured here; until execute runs it stays Integer.MIN_VALUE.
	_old_lifespan = _editor._dataset.getLifespan();
	_editor._dataset.setLifespan(_lifespan);
	return Status.OK_STATUS;
    }

    @Override public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	changeAndSelect(_lifespan);
	return Status.OK_STATUS;
    }
    private void changeAndSelect(int lifespan)
    {
	_editor._dataset.setLifespan(lifespan);
	// The selector is addressed by index, so the lifespan ID is first mapped to its position in
	// the list.
	_editor._lifespan.select(DataSet.getLifespanIndexForID(lifespan));
    }
    @Override public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	changeAndSelect(_old_lifespan);
	return Status.OK_STATUS;
    }

    private final DatasetEditorPane _editor;
    private final int _lifespan;
    private int _old_lifespan = Integer.MIN_VALUE;
}
