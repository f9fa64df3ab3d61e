/*
 * Cell editor for the data sources of fields. The cell text lists the distinct current data
 * sources of the FieldFacade array being edited. Activating the editor runs a
 * ChangeDatasourceOperation through the editor's operation helper instead of opening a dialog of
 * its own.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.jface.viewers.AutoActivatingDialogCellEditor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class DatasourceCellEditor extends AutoActivatingDialogCellEditor
{
    public DatasourceCellEditor(final Composite parent, final TestcaseEditorPane editor)
    {
        super(parent);
	_editor = editor;
    }

    @Override
    protected void updateContents(final Object value)
    {
	String displayvalue = null;
	if (value != null)
	{
	    // A set drops duplicates, so three fields on one source show that source once; the listing
	    // order follows the set's iteration order.
	    final Set<DataSource> sources = new HashSet<DataSource>();
	    for (final FieldFacade ff : (FieldFacade[]) value)
	    {
		sources.add(ff.getCurrentSource(true));
	    }
	    displayvalue = StringUtils.writeWithSeparator(sources, ", ");
	}
	super.updateContents(displayvalue);
    }

    protected Object openDialogBox(final Control cellEditorWindow)
    {
	final FieldFacade[] values = (FieldFacade[]) getValue();

	final ChangeDatasourceOperation op = new ChangeDatasourceOperation(_editor, values);
	final IStatus result = _editor.getOperationHelper().runOperation(op);
	// Returning null tells the dialog cell editor that nothing changed, so a failed or cancelled
	// operation leaves the value as it was.
	if (!result.isOK()) return null;

        // On success the same array is returned as the new value, and updateContents then rebuilds
        // the cell text from it.
        return values;
    }

    private final TestcaseEditorPane _editor;
}
