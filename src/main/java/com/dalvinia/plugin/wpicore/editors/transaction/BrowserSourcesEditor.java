/*
 * Wraps a fixed BrowserSources data source in an editor whose control is an empty label. Selecting
 * a source changes nothing, and getSource always returns the source given at construction.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class BrowserSourcesEditor extends DatasourceEditor {
	public BrowserSourcesEditor(DatasourceEditorInitializationContext context, Composite parent, BrowserSources source) {
		super(context, parent);
		// The label is given no text, so the editor shows nothing to edit.
		_control = new Label(parent, SWT.NONE);
		_source = source;
	}

	@Override
	public Control getControl() {
		return _control;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context) {
		// Nothing to do
	}

	@Override
	public DataSource<RealBrowser> getSource() {
		return _source;
	}

	private final BrowserSources _source;
	private final Label _control;
}
