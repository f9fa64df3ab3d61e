/*
 * Shows a release announcement dialog whose message, message level and second action row depend on
 * the recommendation's action (LOGIN, PURCHASE or UPGRADE). The body pairs arrow buttons with
 * labels: the first opens a latest-features link in the external browser, and the second opens the
 * portal preference page, opens a how-to link, or runs a license install step before opening the
 * upgrade link. The button bar adds a reminder checkbox and a day spinner. okPressed reads those
 * widgets and stores the reminded version, the period, the next reminder date and the enabled flag
 * in SystemProperties before the dialog closes.
 */
package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.LicenseUpgradeRecommendation;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.privilege.LicenseInstallDialog;
import com.dalvinia.plugin.wpicore.privilege.LicenseInstallListener;
import com.dalvinia.swt.WPImageCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Presented when a new release is available.
 */

class NewReleaseDialog extends WpiTitleAreaDialog
{
  NewReleaseDialog(Shell s,UpgradeRecommendation upgrade,PortalServiceDatabase db)
  {
    super(s,"c.w.p.w.NewReleaseDialog");
    _upgrade_recommendation = upgrade;
    _db = db;
    setDefaultFormTitle(TextFactory.getText("NewReleaseDialog.title",new Object[]{upgrade.software_upgrade._release_name}));
    String messagekey = null;
    switch(upgrade.software_upgrade._action)
    {
      case LOGIN:
        messagekey = "NewReleaseDialog.message.login";
        break;
      case PURCHASE:
        messagekey = "NewReleaseDialog.message.upgrade";
        break;
      case UPGRADE:
        messagekey = "NewReleaseDialog.message.ready";
        break;
    }
    // Any other action value leaves the key null, so no default message is set.
    if (messagekey!=null) setDefaultMessage(TextFactory.getText(messagekey));
  }
  
  /**
   * Generates a consistent looking button/label pair so we don't have to keep repeating these blocks in slightly stray ways.
   * @param parent - component to install button/label pairs into
   * @param text - description for button
   * @param listener - event handler for pushing button
   */
  
  private void createButtonAndLabel(Composite parent,String text,SelectionListener listener)
  {
    // Each call adds two children, so in the two-column body layout each call fills exactly one
    // row, with the button on the left and its label on the right.
    Button button = new Button(parent,SWT.PUSH);
    button.setImage(WPImageCache.getInstance().getImage("FatGreenArrow.gif"));
    button.addSelectionListener(listener);
    GridData data = new GridData(SWT.FILL,SWT.FILL,false,false);
    data.horizontalIndent = 30;
    data.verticalIndent = 10;
    button.setLayoutData(data);
    
    Label label = new Label(parent,SWT.NONE);
    label.setText(text);
    // The label grabs the extra horizontal space, which keeps every button in the same narrow left
    // column.
    label.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));    
  }

  @Override
  protected Control createDialogAreaControl(Composite parent)
  {
    Composite body = new Composite(parent,SWT.NONE);
    GridLayout layout = new GridLayout(2,false);
    body.setLayout(layout);
    
    // If the permlink is not a valid URL, the error is logged and this row is skipped, but the
    // second row below is still built.
    try
    {
      createButtonAndLabel(body,TextFactory.getText("NewReleaseDialog.button1",new Object[]{_upgrade_recommendation.software_upgrade._release_name}),
                                new LinkRunner(new URL(SystemProperties.getInstance().getPermlink("LatestFeatures"))));
    }
    catch(MalformedURLException mue)
    {
      Debug.log.out("NewReleaseDialog - unable to resolve latest features URL:",mue);
    }

    try
    {
      // Only these three actions add a second row; any other action leaves the body with the
      // features row alone.
      switch(_upgrade_recommendation.software_upgrade._action)
      {
        case LOGIN:
          createButtonAndLabel(body,TextFactory.getText("NewReleaseDialog.button2.login"),
                                    new SelectionAdapter()
                                      {
                                        @Override
                                        public void widgetSelected(SelectionEvent e)
                                        {

                                          // Opens a preference dialog with no parent shell,
                                          // filtered so that only the portal preference page is
                                          // shown.
                                          PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,"com.dalvinia.plugin.wpicore.prefs.portal",new String[]{"com.dalvinia.plugin.wpicore.prefs.portal"},null,PreferencesUtil.OPTION_FILTER_LOCKED);
                                          dialog.setBlockOnOpen(true);
                                          
                                          // The release check is rescheduled immediately only when
                                          // the user confirms with OK; cancelling changes nothing.
                                          if (dialog.open()==PreferenceDialog.OK)
                                          {
                                            NewReleaseChecker.scheduleNow();      
                                          }
                                        }
                                      });
          break;
          
        case PURCHASE:
          createButtonAndLabel(body,TextFactory.getText("NewReleaseDialog.button2.upgrade"),
                              new LinkRunner(new URL(SystemProperties.getInstance().getPermlink("HowToUpgradeLicense"))));
          break;
          
        case UPGRADE:
          createButtonAndLabel(body,TextFactory.getText("NewReleaseDialog.button2.ready"),
                                    new LicenseAndSoftwareUpgradeLauncher(new URL(SystemProperties.getInstance().getPermlink("HowToUpgradeSoftware"))));
          break;
      }      
    }
    catch(MalformedURLException mue)
    {
      Debug.log.out("NewReleaseDialog - unable to generate upgrade link",mue);
    }
    
    return body;
  }
  
  /**
   * Static, so it has no access to the dialog; it only opens its fixed URL in the workbench's
   * external browser when the button is selected.
   */
  static class LinkRunner extends SelectionAdapter
  {
    LinkRunner(URL target)
    {
      _target = target;
    }
    
    protected void launchLink()
    {
      try
      { 
        PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(_target);
      }
      catch(PartInitException ex)
      {
        // A browser that cannot be opened is only logged; the user sees no error.
        Debug.log.out("NewVersionDialog$LinkRunner.launchLink",ex);
      }
    }
    
    public void widgetSelected(SelectionEvent e)
    {
      launchLink();
    }
    
    private final URL _target;
  }
  
  /**
   * Not static, because it reads the dialog's recommendation and database and calls the dialog's
   * okPressed.
   */
  class LicenseAndSoftwareUpgradeLauncher extends LinkRunner
  {

    LicenseAndSoftwareUpgradeLauncher(URL url)
    {
      super(url);
    }

    @Override
    public void widgetSelected(SelectionEvent evt)
    {
      LicenseUpgradeRecommendation licenses = _upgrade_recommendation.license_upgrade;
      // The license step runs only when the recommendation carries at least one license; otherwise
      // the upgrade link opens directly.
      if (licenses!=null && licenses.licenses!=null && licenses.licenses.length>0)
      {
        // The parent shell is captured before okPressed closes this dialog, so that the license
        // dialog still has a parent.
        Shell parentshell = getParentShell();
        // Saves the reminder settings and closes this dialog before the license dialog opens.
        okPressed();
        LicenseInstallDialog.createLicenseAsSoftwareUpgradePrerequisiteDialog(parentshell,_upgrade_recommendation,_db,new LicenseInstallListener()
            {
              @Override
              public void licensesInstalled(Collection<String> serials)
              {
                // The upgrade link opens only after the license dialog reports the installed
                // licenses.
                LicenseAndSoftwareUpgradeLauncher.this.launchLink();
              }
            }).open();
      }
      else
      {  
        super.widgetSelected(evt);
      }
    }
    
  }


  @Override
  protected Control createButtonBar(Composite parent)
  {
    Composite body = new Composite(parent,SWT.NONE);
    body.setLayoutData(new GridData(GridData.FILL,GridData.END,false,false));
    
    // Four columns hold the checkbox, the spinner, the "days" label and the inherited button area,
    // in that order.
    GridLayout layout = new GridLayout(4,false);
    layout.marginBottom = 0;
    layout.marginTop = 0;
    layout.marginRight = 0;
    layout.marginLeft = 0;
    body.setLayout(layout);
    
    _remind = new Button(body,SWT.CHECK);
    _remind.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER,false,false));
    _remind.setText(TextFactory.getText("NewReleaseDialog.remind_me"));
    _remind.setSelection(true);
    
    _reminder_period = new Spinner(body,SWT.BORDER);
    // A minimum of 1 keeps the computed reminder date at least one day after the OK press.
    _reminder_period.setMinimum(1);
    _reminder_period.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER,false,false));
    
    _reminder_period.setSelection(SystemProperties.getInstance().getNewVersionReminderPeriod());
    
    Label label = new Label(body,SWT.NONE);
    label.setText(TextFactory.getText("days"));
    label.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER,false,false));
    
    // The standard dialog buttons are built inside the fourth column and take the remaining width.
    Control button_area = super.createButtonBar(body);
    button_area.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
    
    return body;
  }
  
  @Override
  protected int getDefaultMessageType()
  {
    // LOGIN and PURCHASE need user action first and show as warnings; UPGRADE and any other value
    // show as information.
    switch(_upgrade_recommendation.software_upgrade._action)
    {
      case LOGIN:
      case PURCHASE:
        return IMessageProvider.WARNING;
        
      default:
        return IMessageProvider.INFORMATION;
    }
  }

  @Override
  protected void okPressed()
  {
    SystemProperties sysprops = SystemProperties.getInstance();

    sysprops.setLastVersionReminded(_upgrade_recommendation.software_upgrade._update_version);

    // The spinner value becomes both the stored period and the offset of the next reminder, so
    // choosing 7 sets the date to seven days from now at the current time of day; Calendar.add
    // rolls over months and years.
    int reminder_period = _reminder_period.getSelection();
    sysprops.setNewVersionReminderPeriod(reminder_period);
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR,reminder_period);
    sysprops.setNewVersionReminderDate(cal.getTime());
    // The period and date are stored even when the checkbox is cleared; only this flag records
    // whether reminders stay on.
    sysprops.setNewVersionReminderEnabled(_remind.getSelection());
    // Runs last because the widgets must be read before the dialog closes.
    super.okPressed();
  }
  
  private Button _remind;
  private Spinner _reminder_period;

  final UpgradeRecommendation _upgrade_recommendation;
  final PortalServiceDatabase _db;
}
