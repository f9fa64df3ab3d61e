/*
 * Lets the user turn usage logging on or off and read the current session's usage log, either as a
 * report or as raw text. The enable checkbox is loaded from, and on OK saved to, a boolean
 * disabled flag in the SETTINGS_GROUP dialog settings section. The raw checkbox switches the text
 * area between the two views of the log. Both checkboxes share this page as their selection
 * listener, and toggling logging is checked against the license summary type, which can force the
 * box back on.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.privilege.PrivilegeDeniedError;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.Privileges;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Usage logging preference page, which also allows the user to view the usage.
 *  A standard preference page isn't ideal, since the contents of the page could
 *  take up a lot of real estate, and making it a dynamic report in a 
 *  view/editor is more appropriate. Some kind of tabbed preference/report 
 *  display may be ideal for times such as this, but currently there isn't so 
 *  a preference page is good enough. 
 */
public class UsagePreferencePage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
   public static final String SETTINGS_GROUP = "preference.UsagePreferencePage";
   /**
    * Stored as true when logging is off, so a false flag shows the enable box checked.
    */
   public static final String USAGE_LOGGING_DISABLED = "logging_disabled";
   
   private Text _description;
   private Button _raw_button;
   private Button _enable_button;

   public UsagePreferencePage()
   {
      super();
      setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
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
      body.setLayout(new TableWrapLayout());
      
      _enable_button = new Button(body, SWT.CHECK);
      _enable_button.setText(TextFactory.getText ("UsagePreferencePage.label.enable_logging"));
      _enable_button.addSelectionListener(this);
      _enable_button.setToolTipText("label.enable.tooltip");
      _enable_button.setSelection(!WpiCore.getDefault().getSettings(SETTINGS_GROUP).getBoolean(
            USAGE_LOGGING_DISABLED));
      
      Label intro = new Label(body, SWT.WRAP);
      intro.setText(TextFactory.getText ("UsagePreferencePage.banner.text"));

      _description = new Text(body, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
      _description.setEditable(false);
      TableWrapData _desc_layout_data = new TableWrapData(256);
      // Caps the log area's height; the scroll bars reach any text beyond it.
      _desc_layout_data.maxHeight = 300;      
      _description.setLayoutData(_desc_layout_data);

      _raw_button = new Button(body, SWT.CHECK);
      _raw_button.setText(TextFactory.getText ("UsagePreferencePage.label.show_raw"));
      _raw_button.setSelection(false);
      _raw_button.addSelectionListener(this);

      // Fills the text area once here; after that, only toggling the raw checkbox refreshes it.
      fillContent ();
      return body;
   }
   
   @Override
   public void widgetDefaultSelected(SelectionEvent e)
   {
   }
   
   @Override
   public void widgetSelected(SelectionEvent e)
   {
      // Both checkboxes report here, so the event source decides the action.
      if (e.getSource() == _raw_button) 
      {
         fillContent ();
      } 
      else if (e.getSource() == _enable_button) 
      {
         PrivilegeManager privilege_mgr = PrivilegeManager.getInstance();
         int license_type = privilege_mgr.getLicenseSummaryType();
         // For any license summary type other than 5, the toggle is refused: an error dialog is
         // handed to AsyncUpdater and the box is set back to checked, so performOk then saves
         // logging as enabled. The check runs on every toggle of the box, not only when it is
         // being cleared.
         if(license_type != 5)
         {
            //Disabling logging is not allowed for this license. Notify user of failure.
            DetailedError error = new PrivilegeDeniedError(
                  7, 
                  Privileges.getPrivilegeDescription("dislog"));
            DetailedErrorDialog dialog = new DetailedErrorDialog(getShell(), error);
            AsyncUpdater.getInstance().openDialog(dialog);
            _enable_button.setSelection(true);
         }
      }
   }
   
   private void fillContent ()
   {
      // finish is called on the session log before each read of its text, whichever view is
      // chosen.
      UsageLoggingManager.getInstance().getSessionLog().finish();
      if (_raw_button.getSelection()) 
         _description.setText(UsageLoggingManager.getInstance().getSessionLog().toString());
      else 
         _description.setText(UsageLoggingManager.getInstance().getSessionLog().getReport());
   }
   
   @Override
   public boolean performOk()
   {
      // The flag is saved on every OK, and the feature count goes up on every OK while the box is
      // clear, not only when logging changes from on to off.
      boolean disabled = !_enable_button.getSelection();
      WpiCore.getDefault().getSettings(SETTINGS_GROUP).put(USAGE_LOGGING_DISABLED, disabled);
      if(disabled)
      {
         //Increment count for disable logging feature.
         UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(
               SessionLog.FEATURE_DISABLE_LOGGING);
      }
      return true;
   }
}
