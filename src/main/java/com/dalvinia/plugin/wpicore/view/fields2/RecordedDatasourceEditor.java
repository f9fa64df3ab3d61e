package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * An editor pane for setting a recorded datasource.
 * 
 *
 * @see DatasourceEditor
 */
public class RecordedDatasourceEditor extends DatasourceEditor {
	
	private final Composite _control;
	private final Button _mark_configured;
	
	/**
	 * Create a recorded datasource editor
	 * 
	 * @param context the context in which to create the editor.
	 * @param parent the parent Composite of the editor
	 */
	public RecordedDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent);
		// The editor builds its own composite under the given parent, and getControl returns that
		// composite.
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(new RowLayout(SWT.VERTICAL));
		_mark_configured = new Button(_control, SWT.CHECK);
		_mark_configured.setText(TextFactory.getText("RecordedDatasourceEditor.forceUserConfigured")); //$NON-NLS-1$
		_mark_configured.addListener(SWT.Selection, new DataSourceChangedByWidgetListener());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 
	 */
	@Override
	public void setSource(DatasourceEditorSelectionContext context) {
		// The checkbox is cleared for every new selection, so a choice made for one source never
		// carries over to the next.
		_mark_configured.setSelection(false);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 
	 */
	@Override
	public DataSource getSource() {
		// This editor supplies no data source of its own. Its only output is the checkbox state.
		return null;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 
	 */
	@Override
	public String isValid() {
		// Null means valid. There is nothing here that could be invalid.
		return null;
	}
	
	/**
	 * Return true if the "treat as user configured" checkbox is set.
	 * 
	 * @return true if the "treat as user configured" checkbox is set
	 */
	public boolean isForceUserConfiguredSet() {
		return _mark_configured.getSelection();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 
	 */
	@Override
	public Control getControl() {
		return _control;
	}

	
	/**
	 * Create an entry for editing a recorded datasource editor
	 * 
	 * @return the entry
	 */
	public static DataSourceEditorEntry createRecordedEntry() {
		// Registers this editor for DataSource selections under the "Recorded" label.
		return new DataSourceEditorEntry(DataSource.class, RecordedDatasourceEditor.class, TextFactory.getText("Recorded")){ //$NON-NLS-1$
				
				@Override
				public boolean canEdit(DatasourceEditorSelectionContext selection) {
					Collection<? extends DataSource> sources = selection.getSources();
					// An empty selection cannot be edited.
					if(sources.isEmpty()) { return false; }
					
					// only editable when every source is a recorded one
					for (DataSource dataSource : sources) {
						// A null source, or any source whose initial author is not Recorded, makes
						// the whole selection ineligible.
						if(dataSource == null || !AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(dataSource))) {
							return false;
						} 
					}
					
					return true;
				}};		
	}
}
