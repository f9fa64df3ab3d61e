/*
 * Edits a user variable source through one name field: setSource fills the field from a
 * UserStateSource, and getSource builds a new UserStateSource from the trimmed text on each call.
 * Every edit of the field reports a change through the shared modify listener, which setSource
 * detaches while it writes. In read-only mode the field cannot be edited but still shows the name.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Editor for a user variable source: the value a virtual user keeps under the typed name (set by
 * an extractor, for instance).
 */
public class UserVariableDatasourceEditor extends DatasourceEditor
{
	public UserVariableDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent)
	{
		super(context, parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(2, false));
		Label label = new Label(_body, SWT.NONE);
		label.setText(TextFactory.getText("UserVariableDatasourceEditor.name"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_name = new Text(_body, SWT.BORDER);
		_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_name.setEditable(!context._read_only);
		_name.addListener(SWT.Modify, _modify_listener);
	}

	@Override public void setSource(DatasourceEditorSelectionContext selection_context)
	{
		// Sources of any other type show an empty name, so getSource returns null for them until a
		// name is typed.
		String name = "";
		DataSource source = selection_context.getSource();
		if (source instanceof UserStateSource)
			name = ((UserStateSource)source).getVariableName();
		// Loading a source is not a user edit, so no change is reported for it.
		_name.removeListener(SWT.Modify, _modify_listener);
		try
		{
			_name.setText(name);
		}
		finally
		{
			// Re-attached in finally so that an exception from setText cannot leave the field
			// without change reporting.
			_name.addListener(SWT.Modify, _modify_listener);
		}
	}

	/** A source for the typed name, or null while none is typed. */
	@Override public DataSource getSource()
	{
		// Trimming means "  id " gives a source named "id", and a field holding only blanks counts
		// as no name.
		String name = _name.getText().trim();
		if (name.length() == 0)
			return null;
		return new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), name);
	}

	@Override public Control getControl()
	{
		return _body;
	}

	/**
	 * Kept in a field because removeListener needs the very instance that was added.
	 */
	private final Listener _modify_listener = new DataSourceChangedByWidgetListener();
	private final Composite _body;
	private final Text _name;
}
