/*
 * Preference page that builds a browser settings editor inside the base page's layout and hands
 * apply, OK and defaults actions to it. createContents must run first, since it creates the editor
 * that every other override calls.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.proxy.BrowserSettingsEditor;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class BrowserConfigPage extends WPPreferencePage implements IWorkbenchPreferencePage
{

    private PreferenceWidget pref_widget = null;

    public BrowserConfigPage()
    {
        super();
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    }

    @Override
    protected Control createContents(final Composite parent)
    {
        // The super call comes first so that topLabel and the main composite exist before they are
        // used.
        super.createContents(parent);
        topLabel.setText(TextFactory.getText("Browser_configurations"));
        pref_widget = new BrowserSettingsEditor(this, parent);
        pref_widget.initialize("com.dalvinia.analyzer.help.browser_prefs_help");
        pref_widget.setPage(this);
        return getMainComposite();
    }

    @Override
    protected void performApply()
    {
        pref_widget.apply();
    }

    @Override
    public void okPressed()
    {
        // Warnings are switched off before applying on OK, whereas performApply keeps the editor's
        // current warning setting.
        pref_widget.setShowWarnings(false);
        pref_widget.apply();
    }

    @Override
    protected void performDefaults()
    {
        pref_widget.setDefaults();
    }

}
