package com.dalvinia.plugin.wpicore.prefs.thinktime;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Think time generators preference page.
 * 
 * The page contributed to the preferences UI that is used to edit the think time generators of the application
 */
public class ThinkTimePreferencePage extends WPPreferencePage implements IWorkbenchPreferencePage {
  public ThinkTimePreferencePage() {
    super();
    setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
    setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
  }

  protected Control createContents(Composite parent) {
    super.createContents(parent);
    // configure the widget used on this page
    topLabel.setText(TextFactory.getText("Think_Time_Generators"));
    // The editor reads the page's table in its constructor, so it is created only after
    // super.createContents has run.
    editor = new ThinkTimeGeneratorSettingsEditor(this, parent);
    editor.initialize(null);
    editor.setPage(this);
    return getMainComposite();
  }

  protected void performApply() {
    editor.apply();
  }
  
  public boolean isValid() {
	  // Validity is recomputed from the editor's fields on every call, which also refreshes the
	  // error message.
	  return editor.isValid();
  }

  protected void performDefaults() {
    editor.setDefaults();
  }

  private ThinkTimeGeneratorSettingsEditor editor = null;

@Override
public void okPressed() {
	 // OK saves the generator list; Apply only copies field values into the selected generator.
	 editor.okPressed();	
}
}
