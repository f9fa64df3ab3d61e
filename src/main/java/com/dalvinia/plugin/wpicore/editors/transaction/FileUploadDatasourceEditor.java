/*
 * Edits a FileUploadDataSource by editing only its name source in an embedded
 * SelectableDatasourceEditor, which starts on the dataset editor. setSource either unwraps the
 * name source of an existing upload source, or passes the selection on unchanged and switches back
 * to the dataset editor. getSource wraps whatever the inner editor returns in a new
 * FileUploadDataSource. Changes in the inner editor are passed on as this editor's change events.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class FileUploadDatasourceEditor extends DatasourceEditor {

	
	public Control getControl() { return _body; }
	
	public FileUploadDatasourceEditor(DatasourceEditorInitializationContext initcontext,Composite parent) {
		super(initcontext,parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(1, false));
		Label prompt_label = new Label(_body, SWT.NONE);
		prompt_label.setText(TextFactory.getText("FileUploadDatasourceEditor.prompt"));
		Label hint_label = new Label(_body, SWT.NONE);
		hint_label.setText(TextFactory.getText("FileUploadDatasourceEditor.hint"));
		_editor = new SelectableDatasourceEditor(initcontext, _body);
		// The dataset editor is shown before any source has been set.
		_editor.showEditor(DatasetDatasourceEditor.class);
		_editor.addDatasourceEditListener(new DatasourceEditListener() {

			@Override
			public void datasourceChanged(DataSource new_source) {
				fireChangeEvent();
			}
		});
		_editor.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
	}
	
	public void setSource(DatasourceEditorSelectionContext context) {
		DataSource source = context.getSource();
		if(source instanceof FileUploadDataSource) {
			// The inner editor receives a context whose source is the upload's name source, not
			// the upload source itself.
			_editor.setSource(new DatasourceSelectionContext(context, ((FileUploadDataSource)source).getNameSource()));
		} else {
			// For any other source, the inner editor gets the original selection and is then
			// forced back to the dataset editor.
			_editor.setSource(context);
			_editor.showEditor(DatasetDatasourceEditor.class);
		}
	}
	
	public DataSource getSource() {
		DataSource namesource = _editor.getSource();
		// If the inner editor yields null, null is returned instead of an upload source with no
		// name source.
		if(namesource == null) return null;
		return new FileUploadDataSource(com.dalvinia.trainer.playback.datasource2.DataSourceInitializer.createUserInitiatedContext(), namesource);
	}
	
	
	private final Composite _body;
	private final SelectableDatasourceEditor _editor;

}
