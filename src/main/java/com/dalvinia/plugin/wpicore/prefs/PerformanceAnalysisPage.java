/*
 * Hosts a LoadtestAnalysisSelectionEditor as the whole page, filled from the default load-test
 * analysis settings. On OK, the editor saves back into that same default settings object.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.reports.LoadtestAnalysisSelectionEditor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PerformanceAnalysisPage
	extends org.eclipse.jface.preference.PreferencePage
	implements IWorkbenchPreferencePage
{
	public PerformanceAnalysisPage()
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png")); //$NON-NLS-1$
        // Without Apply or Restore Defaults, changes take effect only through OK.
        noDefaultAndApplyButton();
	}
	
	public void init(IWorkbench o_workbench)
	{}


	@Override
	protected Control createContents(Composite parent)
    {
    	_editor = new LoadtestAnalysisSelectionEditor(parent, LoadtestAnalysisSettings.getDefaultSettings());
        return _editor;
    }

	@Override
	public boolean performOk()
	{
		// The editor's return value decides whether the preference dialog accepts OK.
		return _editor.saveSettings(LoadtestAnalysisSettings.getDefaultSettings());
	}
	
	LoadtestAnalysisSelectionEditor _editor;
}
