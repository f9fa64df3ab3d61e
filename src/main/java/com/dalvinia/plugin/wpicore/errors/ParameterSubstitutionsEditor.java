/*
 * Shows a read-only table of parameter substitutions for one error. init accepts only a
 * ParameterSubstitutionsEditorInput and takes its substitution list, and createPartControl then
 * builds five columns and one row per substitution. Save operations do nothing and the editor
 * never reports itself dirty, so the workbench never prompts to save it.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.ParameterSubstitution;
import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor for viewing parameter substitution data for a loadtest error.
 * This provides a tab with a table displaying the substitution data.
 */
public class ParameterSubstitutionsEditor extends EditorPart {

	/**
	 * Must match the editor id registered with the workbench, since
	 * ShowParameterSubstitutionsAction opens this editor by it.
	 */
	public static final String ID = "com.dalvinia.plugin.wpicore.errors.ParameterSubstitutionsEditor"; //$NON-NLS-1$

	private Table _table;
	/**
	 * Filled in init, which the workbench calls before createPartControl. It may be null, in which
	 * case only the column headers show.
	 */
	private ParameterSubstitutionList _substitutions;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Any other input type fails initialization, so the cast below always succeeds.
		if (!(input instanceof ParameterSubstitutionsEditorInput)) {
			throw new PartInitException("Invalid input: must be ParameterSubstitutionsEditorInput");
		}
		setSite(site);
		setInput(input);
		// The tab title and tooltip come from the input, and the tooltip is the error description
		// when one was given.
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());

		ParameterSubstitutionsEditorInput editorInput = (ParameterSubstitutionsEditorInput) input;
		_substitutions = editorInput.getSubstitutions();
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());

		// FULL_SELECTION highlights whole rows, and the scroll styles make long recorded and
		// substituted values reachable.
		_table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		_table.setHeaderVisible(true);
		_table.setLinesVisible(true);

		// Create columns
		TableColumn colName = new TableColumn(_table, SWT.NONE);
		colName.setText(TextFactory.getText("ParameterSubstitutionsDialog.column.name")); //$NON-NLS-1$
		colName.setWidth(150);

		TableColumn colSource = new TableColumn(_table, SWT.NONE);
		colSource.setText(TextFactory.getText("ParameterSubstitutionsDialog.column.source")); //$NON-NLS-1$
		colSource.setWidth(80);

		TableColumn colSegment = new TableColumn(_table, SWT.NONE);
		colSegment.setText(TextFactory.getText("ParameterSubstitutionsDialog.column.segment")); //$NON-NLS-1$
		colSegment.setWidth(80);

		TableColumn colRecorded = new TableColumn(_table, SWT.NONE);
		colRecorded.setText(TextFactory.getText("ParameterSubstitutionsDialog.column.recorded")); //$NON-NLS-1$
		colRecorded.setWidth(250);

		TableColumn colSubstituted = new TableColumn(_table, SWT.NONE);
		colSubstituted.setText(TextFactory.getText("ParameterSubstitutionsDialog.column.substituted")); //$NON-NLS-1$
		colSubstituted.setWidth(250);

		// Populate table with substitution data
		if (_substitutions == null) {
			// With no list the table keeps its columns but has no rows.
			return;
		}

		for (ParameterSubstitution substitution : _substitutions) {
			TableItem item = new TableItem(_table, SWT.NONE);
			// Column indexes 0 to 4 follow the order in which the columns were created above, so
			// reordering the columns means changing these indexes. Null fields become empty cells
			// because SWT's setText rejects null.
			item.setText(0, substitution.getName() != null ? substitution.getName() : ""); //$NON-NLS-1$
			item.setText(1, substitution.getSource() != null ? substitution.getSource() : ""); //$NON-NLS-1$
			item.setText(2, substitution.getSegmentName() != null ? substitution.getSegmentName() : ""); //$NON-NLS-1$
			item.setText(3, substitution.getRecordedValue() != null ? substitution.getRecordedValue() : ""); //$NON-NLS-1$
			item.setText(4, substitution.getSubstitutedValue() != null ? substitution.getSubstitutedValue() : ""); //$NON-NLS-1$
		}
	}

	@Override
	public void setFocus() {
		// Guards against focus being requested before the table exists.
		if (_table != null) {
			_table.setFocus();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Not supported
	}

	@Override
	public void doSaveAs() {
		// Not supported
	}

	@Override
	public boolean isDirty() {
		// Always clean, since nothing in the table can be edited.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
