/*
 * Builds the preference page for the server checklist and hands its work to a
 * ServerChecklistSettingsEditor. The editor exists only once createContents has run, so apply, OK
 * and restore-defaults all assume the page's contents were created first. Each of those three
 * actions is passed straight to the editor.
 */
package com.dalvinia.plugin.wpicore.prefs.serverchecklist;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for adjusting server performance checklist settings.
 */
public class ServerChecklistPreferencePage extends WPPreferencePage implements
    IWorkbenchPreferencePage {
  public ServerChecklistPreferencePage() {
    super();
    setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
    setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(
        "logo16.png"));
  }

  protected Control createContents(Composite parent) {
    // Runs before the editor is built, since the editor's constructor asks this page for its table
    // and initialize asks for its details area.
    super.createContents(parent);
    
    // configure the widget used on this page
    topLabel.setText(TextFactory.getText("Server_Metrics"));
    pref_widget = new ServerChecklistSettingsEditor(this, parent);
    pref_widget.initialize();
    pref_widget.setPage(this);
    return getMainComposite();
  }

  protected void performApply() {
    pref_widget.apply();
  }

  public void okPressed() {
    pref_widget.okPressed();
  }

  protected void performDefaults() {
    pref_widget.setDefaults();
  }

  // The preference widget
  private PreferenceWidget pref_widget = null;

}
