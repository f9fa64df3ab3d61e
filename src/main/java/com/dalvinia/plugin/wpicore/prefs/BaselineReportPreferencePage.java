/*
 * Preference page that embeds BaselineAnalysisSettingsEditor in a size-limited composite. On OK it
 * saves the editor's settings with BaselineAnalysisSettings.saveAsDefault, not through the page's
 * preference store. It has no Defaults or Apply buttons, so OK is the only way to save.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineAnalysisSettingsEditor;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class BaselineReportPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	private BaselineAnalysisSettingsEditor _editor;
	
	public BaselineReportPreferencePage()
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}
	
	@Override
	public void init(IWorkbench workbench) { }

	@Override
	protected Control createContents(Composite parent)
	{
		// FillLayout lets the editor take all the space the size limits allow.
		Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
		body.setLayout(new FillLayout());
		_editor = new BaselineAnalysisSettingsEditor(body);
		return body;
	}

	@Override
	public boolean performOk()
	{
        // Relies on createContents having already built _editor; the method always returns true,
        // so the dialog is allowed to close.
        BaselineAnalysisSettings.saveAsDefault(_editor.getSettings());
		return true;
	}
}
