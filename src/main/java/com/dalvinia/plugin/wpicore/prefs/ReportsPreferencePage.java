package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Reports report preferences page: placeholder for now.
 */
public class ReportsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
   public static final String ID = "com.dalvinia.plugin.wpicore.prefs.reports";

   public ReportsPreferencePage()
   {
      super();
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
      // Must be called before the control is created. This page stores no values, so Restore
      // Defaults and Apply are left off.
      noDefaultAndApplyButton();
   }

   /**
    * {@inheritDoc} Simply show a message that says there is nothing here.
    */
   @Override
   protected Control createContents(Composite parent)
   {
      Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
      // SWT.WRAP lets the message break across lines. The message key is the same one the virtual
      // browser placeholder page uses.
      label.setText(TextFactory.getText("BlankPreferencePage.message"));
      return label;
   }

   /**
    * {@inheritDoc} Nothing to do since we are not using a preference store.
    */
   @Override
   public void init(IWorkbench workbench)
   {
   }
}
