/*
 * Shows an SWT form with two text fields, a bearer token variable name and a prefix that defaults
 * to "Bearer ", and converts between that form and a BearerTokenValueDataSource. setSource fills
 * the fields from a selected source without signalling a change. User edits notify listeners
 * through one shared modify listener. getSource builds a new user-initiated data source from the
 * current text.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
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

public class BearerTokenValueDataSourceEditor extends DatasourceEditor {
	public BearerTokenValueDataSourceEditor(DatasourceEditorInitializationContext init_context, Composite parent) {
		super(init_context, parent);
		Composite body = new Composite(parent, SWT.NONE);
		// Two columns pair each label with its field, and only the fields grab extra horizontal
		// space.
		body.setLayout(new GridLayout(2, false));

		Label variable_label = new Label(body, SWT.NONE);
		variable_label.setText("Bearer Token Variable:");
		variable_label.setLayoutData(new GridData(
					SWT.FILL, SWT.CENTER, false, false));
		_body = body;
		_token_variable_text = new Text(body, SWT.BORDER);
		final Text variable_text = _token_variable_text;
		variable_text.setLayoutData(new GridData(
					SWT.FILL, SWT.CENTER, true, false));
		variable_text.setEditable(!init_context._read_only);
		variable_text.addListener(SWT.Modify, _modify_listener);

		Label prefix_label = new Label(body, SWT.NONE);
		prefix_label.setText("Prefix:");
		prefix_label.setLayoutData(new GridData(
					SWT.FILL, SWT.CENTER, false, false));

		_prefix_text = new Text(body, SWT.BORDER);
		final Text prefix_text = _prefix_text;
		prefix_text.setLayoutData(new GridData(
					SWT.FILL, SWT.CENTER, true, false));
		prefix_text.setEditable(!init_context._read_only);
		// The default prefix is set before the listener is attached, so this initial text does not
		// count as a user change.
		prefix_text.setText("Bearer ");
		prefix_text.addListener(SWT.Modify, _modify_listener);

	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context) {
		// These defaults stay in place when the selection is not a bearer token source, including
		// null, which leaves an empty variable and the standard prefix.
		String token_variable = "";
		String prefix = "Bearer ";

		DataSource dsource = context.getSource();

		if (dsource instanceof BearerTokenValueDataSource) {
			BearerTokenValueDataSource dss = (BearerTokenValueDataSource) dsource;
			token_variable = dss.getVariableName();
			prefix = dss.getPrefix();
		}

		final Text variable_text = _token_variable_text;
		final Text prefix_text = _prefix_text;
		// The listeners are detached while the fields are filled programmatically, so loading a
		// source fires no change event. The finally block reattaches them even if setText throws.
		variable_text.removeListener(SWT.Modify, _modify_listener);
		prefix_text.removeListener(SWT.Modify, _modify_listener);
		try {
			// Null values from the source become an empty variable name and the default prefix.
			variable_text.setText(token_variable != null ? token_variable : "");
			prefix_text.setText(prefix != null ? prefix : "Bearer ");
		} finally {
			variable_text.addListener(SWT.Modify, _modify_listener);
			prefix_text.addListener(SWT.Modify, _modify_listener);
		}
	}

	@Override
	public DataSource getSource() {
		String token_variable = _token_variable_text.getText();
		String prefix = _prefix_text.getText();

		// Without a variable name there is no data source, so null is returned whatever the prefix
		// holds.
		if (token_variable == null || token_variable.isEmpty()) {
			return null;
		}

		return (DataSource)
			new BearerTokenValueDataSource(
					DataSourceInitializer.createUserInitiatedContext(),
					token_variable,
					prefix
					);
	}

	@Override
	public Control getControl() {
		return _body;
	}

	private final Listener _modify_listener = new DataSourceChangedByWidgetListener();

	private final Composite _body;
	private final Text _token_variable_text;
	private final Text _prefix_text;
}
