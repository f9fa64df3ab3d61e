/*
 * Lets the user edit the default load-test report analysis settings on a preference page.
 * createContents seeds the editor with the current defaults, and performOk fetches the defaults
 * again, has the editor write its values into them, and saves the result as the new defaults.
 * performOk uses _editor, which exists only after createContents has run.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.reports.LoadtestReportSettingsEditor;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LoadtestReportPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    private LoadtestReportSettingsEditor _editor;

    public LoadtestReportPreferencePage()
    {
        super();
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
        // With Restore Defaults and Apply removed, changes are stored only when OK runs performOk.
        noDefaultAndApplyButton();
    }

    @Override
    public void init(IWorkbench workbench)
    {
    }

    @Override
    protected Control createContents(Composite parent)
    {
        Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
        body.setLayout(new FillLayout());

        _editor = new LoadtestReportSettingsEditor(body, LoadtestAnalysisSettings.getDefaultSettings());
        return body;
    }

    @Override
    public boolean performOk()
    {
        // A fresh copy of the defaults receives the editor's values and is then persisted;
        // returning true lets the preference dialog close.
        LoadtestAnalysisSettings settings = LoadtestAnalysisSettings.getDefaultSettings();
        _editor.saveSettings(settings);
        LoadtestAnalysisSettings.saveAsDefault(settings);
        return true;
    }
}
