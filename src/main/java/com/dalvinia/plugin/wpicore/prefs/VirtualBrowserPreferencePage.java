/*
 * Shows a placeholder preference page holding a single wrapping label with the shared blank-page
 * message and no settings to edit.
 */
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
 * Virtual Browser report preferences page: placeholder for now.
 */
public class VirtualBrowserPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
   public static final String ID = "com.dalvinia.plugin.wpicore.prefs.virtualbrowser";

   public VirtualBrowserPreferencePage()
   {
      super();
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
      // With nothing to store, the Restore Defaults and Apply buttons are removed.
      noDefaultAndApplyButton();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected Control createContents(Composite parent)
   {
      Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
      label.setText(TextFactory.getText("BlankPreferencePage.message"));
      // The label itself serves as the page's control, with no surrounding composite.
      return label;
   }

   /**
    * {@inheritDoc} Nothing to be done here, since we don't have a preference
    * store
    */
   @Override
   public void init(IWorkbench workbench)
   {
   }
}
