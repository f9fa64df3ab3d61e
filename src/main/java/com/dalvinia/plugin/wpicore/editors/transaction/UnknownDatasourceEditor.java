/*
 * Displays a source of any type as its string form in a read-only, wrapping, scrollable text area
 * and hands the same instance back from getSource. Nothing can be edited here, so no change events
 * are fired.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a source that no editor entry can edit: its description, read-only. The source is kept
 * as it is.
 */
public class UnknownDatasourceEditor extends DatasourceEditor
{
	public UnknownDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent)
	{
		super(context, parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(1, false));
		Label label = new Label(_body, SWT.WRAP);
		label.setText(TextFactory.getText("UnknownDatasourceEditor.message"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Multi-line with wrapping and a vertical scroll bar, so a long description stays readable
		// inside the area.
		_description = new Text(_body, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		_description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	@Override public Control getControl()
	{
		return _body;
	}

	@Override public void setSource(DatasourceEditorSelectionContext selection_context)
	{
		// A null context or a null source stores nothing and shows an empty description; getSource
		// then returns null.
		_source = selection_context == null ? null : selection_context.getSource();
		_description.setText(_source == null ? "" : String.valueOf(_source));
	}

	@Override public DataSource getSource()
	{
		return _source;
	}

	private final Composite _body;
	private final Text _description;
	private DataSource _source;
}
