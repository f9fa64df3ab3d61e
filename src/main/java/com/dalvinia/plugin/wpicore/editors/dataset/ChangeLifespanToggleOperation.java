/*
 * Undoable operation that sets either the reusable or the sharable flag of a dataset from a
 * button's selection state. The reusable argument picks which flag is changed, the new value is
 * read from the button at construction, and the old flag is read in execute. execute changes only
 * the dataset. redo and undo also set the button's selection and, when a second button is given,
 * enable or disable it to match the value.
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
import org.eclipse.swt.widgets.Button;

class ChangeLifespanToggleOperation extends AbstractOperation
{
    ChangeLifespanToggleOperation(DataSet ds, Button selbutton, Button enablebutton, boolean reusable)
    {
	// The operation label is built from the button's own text.
	super(TextFactory.getText("DatasetEditor.changeX",new Object[] {selbutton.getText()}));
	_dataset = ds;
	// The button's state at construction is the value that execute and redo apply.
	_value = selbutton.getSelection();
	_reusable = reusable;
	_selection_button = selbutton;
	_enable_button = enablebutton;
    }
    @Override public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	// The old value is read from the same flag this operation changes.
	_old_value = _reusable?_dataset.isReusable():_dataset.isSharable();
	change(_value);
	return Status.OK_STATUS;
    }
    @Override public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	changeAndSelect(_value);
	return Status.OK_STATUS;
    }
    private void change(boolean value)
    {
	if (_reusable)
	    _dataset.setReusable(value);
	else
	    _dataset.setSharable(value);
    }
    private void changeAndSelect(boolean value)
    {
	change(value);
	_selection_button.setSelection(value);
	// The dependent button is optional; null skips it.
	if (_enable_button!=null)
	    _enable_button.setEnabled(value);
    }
    @Override public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	changeAndSelect(_old_value);
	return Status.OK_STATUS;
    }
    private final DataSet _dataset;
    private final boolean _value;
    private final boolean _reusable;
    private final Button _enable_button;
    private final Button _selection_button;
    private boolean _old_value;
}
