/*
 * Shows a single-field SWT form for a cookie name. It loads the name from a selected
 * CookieValueSource and builds a new user-initiated CookieValueSource from the typed name.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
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

public class CookieDatasourceEditor extends DatasourceEditor {
	public CookieDatasourceEditor(DatasourceEditorInitializationContext init_context, Composite parent) {
		super(init_context, parent);
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));

		Label variable_label = new Label(body, SWT.NONE);
		variable_label.setText(TextFactory.getText("CookieDatasourceEditor.name"));
		variable_label.setLayoutData(new GridData(
					SWT.FILL, SWT.CENTER, false, false));
		_body = body;
		_cookie_name_field = new Text(body, SWT.BORDER);
		final Text variable_text = _cookie_name_field;
		variable_text.setLayoutData(new GridData(
					SWT.FILL, SWT.CENTER, true, false));
		// Read-only contexts make the field uneditable; user edits notify listeners through the
		// shared modify listener.
		variable_text.setEditable(!init_context._read_only);
		variable_text.addListener(SWT.Modify, _modify_listener);
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context) {
		// Any selection that is not a cookie source, including null, leaves the field empty.
		String text = "";
		DataSource source = context.getSource();
		if (source instanceof CookieValueSource) {
			text = ((CookieValueSource) source).getCookieName();
		}

		final Text ts = _cookie_name_field;
		// The listener is removed while the text is set programmatically, so loading a source
		// fires no change event, and the finally block always reattaches it.
		ts.removeListener(SWT.Modify, _modify_listener);
		try {
			ts.setText(text);
		} finally {
			ts.addListener(SWT.Modify, _modify_listener);
		}
	}

	@Override
	public DataSource getSource() {
		DataSource result = null;
		String name = _cookie_name_field.getText();
		// An empty name yields null instead of a data source; a name made only of spaces still
		// produces one.
		if (!("".equals(name))) {
			result = (DataSource)
				new CookieValueSource(DataSourceInitializer.createUserInitiatedContext(), name);
		}
		return result;
	}

	@Override
	public Control getControl() {
		return _body;
	}

	private final Listener _modify_listener = new DataSourceChangedByWidgetListener();

	private final Composite _body;
	private final Text _cookie_name_field;
}
