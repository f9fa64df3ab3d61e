/*
 * Edits a file path data source that has no settings. The body shows only a read-only explanatory
 * text, setSource ignores its input, and getSource returns a new FilePathDataSource with a
 * user-initiated context on each call.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class FilePathDatasourceEditor extends DatasourceEditor {

	public FilePathDatasourceEditor(DatasourceEditorInitializationContext initcontext,Composite parent) {
		super(initcontext,parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(1, false));
		Text explanation = new Text(_body, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI);
		explanation.setText(TextFactory.getText("FilePathDatasourceEditor.explanation"));
		// The width hint of 400 makes the wrapping text break at that width instead of growing
		// into one long line; -1 leaves the height at its default.
		explanation.setLayoutData(GridDataFactory.fillDefaults().hint(400, -1).create());
	}
	
	/**
	 * Nothing is loaded, because the source built by getSource takes no value from the selection.
	 */
	public void setSource(DatasourceEditorSelectionContext context) {
		
	}
	
	public com.dalvinia.trainer.playback.datasource2.DataSource getSource() {
		return new com.dalvinia.trainer.playback.datasource2.FilePathDataSource(com.dalvinia.trainer.playback.datasource2.DataSourceInitializer.createUserInitiatedContext());
	}
	
	public Control getControl() { return _body; }
	
	private final Composite _body;


}
