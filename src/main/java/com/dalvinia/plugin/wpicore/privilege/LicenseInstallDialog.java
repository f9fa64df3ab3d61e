/*
 * Lets the user pick which of a set of offered licenses to install, then installs them under a
 * progress dialog and reports the outcome. Two factories build the dialog: one for license upgrade
 * search results, and one where installing is a prerequisite for a software upgrade, which also
 * sets a target version and a footnote. createCustomArea fills a checkbox table and pre-checks the
 * default selections, and the OK button is enabled only while a row is checked. okPressed reads
 * the checked serials, closes the dialog, runs LicenseInstaller, shows its status and notifies the
 * listener.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.dalvinia.plugin.wpicore.prefs.license.MultipleLicensesWarning;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

// -------------------------------------------------------------------------------------------------
//
public class LicenseInstallDialog extends MessageDialog
// -------------------------------------------------------------------------------------------------
{
  /**
   * The first label, Install, gets button id 0, which equals OK and so leads to okPressed; Cancel
   * gets id 1.
   */
  public static LicenseInstallDialog createLicenseUpgradeSearchResultsDialog(final Shell shell, 
      final Collection<LicenseMetaData2> licenses, final PortalServiceDatabase db, 
      final LicenseInstallListener listener)
  {
    return new LicenseInstallDialog(shell, licenses, db, new String[] 
    {
       TextFactory.getText("LicenseInstallDialog.button.install"),
        IDialogConstants.CANCEL_LABEL
    }, listener);
  }
  
  public static LicenseInstallDialog createLicenseAsSoftwareUpgradePrerequisiteDialog(
      final Shell shell, final UpgradeRecommendation recommendation, final PortalServiceDatabase db,
      final LicenseInstallListener listener)
  {

    LicenseInstallDialog dialog = new LicenseInstallDialog(shell, 
        Arrays.asList(recommendation.license_upgrade.licenses), db, new String[] 
    {
        TextFactory.getText("LicenseInstallDialog.button.install"),
        TextFactory.getText("LicenseInstallDialog.button.cancel_upgrade")
    }, listener);
    
    // The upgrade's version replaces the current license version, so canUse and the default
    // selections judge licenses against the version being upgraded to.
    dialog.setTargetVersion(recommendation.software_upgrade._update_version);

    // Shown as a label below the table by createCustomArea.
    dialog._sub_text = TextFactory.getText("LicenseInstallDialog.install_is_prerequisite",
        new Object[]{recommendation.software_upgrade._release_name});
    
    return dialog;    
  }

  // -- Private Methods --
  
  private LicenseInstallDialog(final Shell parent_shell,
      final Collection<LicenseMetaData2> licenses_to_install, final PortalServiceDatabase db, 
      final String[] buttons, final LicenseInstallListener listener)
  {
    // The message carries the number of offered licenses; NONE means no image, and default index 0
    // makes Install the default button.
    super(parent_shell, TextFactory.getText("LicenseInstallDialog.title"), // Dialog title
        null, TextFactory.getText("LicenseInstallDialog.message", new Object[]{licenses_to_install.size()}), 
        NONE, buttons, 0);
    
    // open() then returns only after the dialog has closed.
    setBlockOnOpen(true);
    
    _database = db;
    _available_licenses = licenses_to_install;
    _listener = listener;
  }
  
  /**
   * Collects the serials of the checked rows in table order; the LinkedHashSet keeps a serial once
   * if two checked rows share it.
   */
  private Set<String> getCheckedLicenseSerials()
  {
    Object[] checked = _licenses_to_update.getCheckedElements();
    Set<String> serials = new LinkedHashSet<>();
    
    for (Object obj : checked)
      serials.add(((LicenseMetaData)obj).serial);
    
    return serials;
  }
  
  @Override
  protected Control createCustomArea(Composite parent)
  {
    // The parameter is replaced by a nested BorderLayout composite so the table fills the center
    // and the optional footnote sits at the bottom; it grabs space both ways in the parent grid.
    parent = new Composite(parent, SWT.NONE);
    parent.setLayout(new BorderLayout());
    parent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    
    Table license_control = new Table(parent, SWT.CHECK | SWT.BORDER);

    license_control.setLayoutData(BorderLayout.CENTER);
    _licenses_to_update = new CheckboxTableViewer(license_control);
    _licenses_to_update.setContentProvider(ArrayContentProvider.getInstance());
    
    // Twenty-five average character widths: the fixed width of the serial column and the minimum
    // width of the weighted description column, which takes the remaining space.
    final int base_width = convertWidthInCharsToPixels(25);
    
    createColumn("PrivilegeSet.summary.serial", new ColumnPixelData(base_width), 
        new ColumnLabelProvider()
    {
      @Override
      public String getText(Object element)
      {
        if (element instanceof LicenseMetaData)
        {
          return ((LicenseMetaData)element).serial;
        }
        
        return super.getText(element);
      }
    });
    
    createColumn("Description", new ColumnWeightData(1, base_width), 
        new ColumnLabelProvider()
    {
      @Override
      public String getText(Object element)
      {
        if (element instanceof LicenseMetaData)
        {
          return ((LicenseMetaData)element).description;
        }
        
        return super.getText(element);
      }
    });
    
    _licenses_to_update.addCheckStateListener(new ICheckStateListener()
    {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event)
      {
        boolean checked = event.getChecked();

        // For example, unchecking one of two checked rows leaves OK enabled, while unchecking the
        // last one disables it.
        if (!checked)
        {
          // Check if there is any checked element already
          checked = _licenses_to_update.getCheckedElements().length > 0;
        }
        
        // Check if we need to enable/disable the OK button
        getButton(OK).setEnabled(checked);
      }
    });
    
    // The input is set before checking, since setCheckedElements only checks elements already in
    // the table.
    _licenses_to_update.setInput(_available_licenses);
    
    Collection<LicenseMetaData> selections = getDefaultSelections();
    _licenses_to_update.setCheckedElements(selections.toArray());
    
    // Only the prerequisite factory sets this text.
    if (_sub_text != null)
    {
      Label lbl = new Label(parent, SWT.NONE);
      lbl.setText(_sub_text);
      lbl.setLayoutData(BorderLayout.SOUTH);
    }
    
    return parent;
  }
  
  @Override
  protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
  {
    Button button = super.createButton(parent, id, label, defaultButton);
    
    if (id == OK)
    {
      // The button bar is created after the dialog area, so the viewer already exists here and OK
      // starts enabled only if getDefaultSelections found a row to check.
      button.setEnabled(_licenses_to_update.getCheckedElements().length > 0);
    }
    
    return button;
  }
  
  @Override
  protected void buttonPressed(int button)
  {
    // Other ids go to MessageDialog, which records the id as the return code and closes the
    // dialog.
    if (button == OK)
      okPressed();
    else
      super.buttonPressed(button);
  }
  
  @Override
  protected void okPressed()
  {
    // Check if the user selected a temporary license that will expire in a set number of days that
    // trigger a ok/cancel question to this extent
    Shell parentshell = getParentShell();
    
    if (isTemporaryLicenseSelected() == true)
    {
      if (MessageDialog.openQuestion(parentshell, 
          TextFactory.getText("LicenseInstallDialog.temp_warning.title"), 
          TextFactory.getText("LicenseInstallDialog.temp_warning.message")) == false)
      {
        // user doesn't want to continue
        return;
      }
    }
    
    // The serials are read before super.okPressed closes the dialog and disposes the table.
    LicenseInstaller installer = new LicenseInstaller(getCheckedLicenseSerials(), _database);

    super.okPressed();
    
    try
    {
      // fork=true runs the installer off the UI thread while progress is shown, and
      // cancelable=true lets the user stop between licenses; run returns once the installer
      // finishes.
      new ProgressMonitorDialog(parentshell).run(true, true, installer);
      
      IStatus result = installer.getResult();
      
      if (result.isOK() == true)
      {
        MessageDialog.openInformation(parentshell, 
            TextFactory.getText("LicenseInstallDialog.install_completed"), result.getMessage());
      }
      else
      {
        ErrorDialog.openError(parentshell, 
            TextFactory.getText("LicenseInstallDialog.install_incomplete"), result.getMessage(), 
            result);
      }
      
      // Reached after full or partial success, with only the serials that installed; skipped when
      // run throws.
      if (_listener != null)
        _listener.licensesInstalled(installer.getInstalledLicenses());
    }
    catch(InterruptedException ie)
    {
      Debug.log.out("LicenseInstallDialog.okPressed - license installation cancelled?", ie);
    }
    catch(InvocationTargetException ite)
    {
      Debug.log.out("LicenseInstallDialog.okPressed - license installation failed", ite);
      // Severity 4 is the value of IStatus.ERROR.
      ErrorDialog.openError(parentshell, null, null, new Status(4, "com.dalvinia.wpicore", 
          ExceptionUtils.getMessageForUser(ite), ite));
    }
    finally
    {
      // Runs after success, cancellation and failure alike.
      MultipleLicensesWarning.warnIfNecessary();
    }
  }

  private boolean isTemporaryLicenseSelected()
  {
    return false;
  }
  
  /**
   * Determines the default selections for this dialog which follows certain rules based on the
   * <em>available license list</em>, <em>the set of installed licenses</em> and <em>the version of
   * the product</em>. This rules currently are:
   * <ol>
   * <li>All licenses that can't be used with the target version will never appear as
   * selected</li>
   * <li>If some of the usable licenses are already installed, those installed licenses are
   * returned</li>
   * <li>If none is installed, then the first usable license is returned</li>
   * </ol>
   *  
   * @return the licenses to check by default
   */
  private Collection<LicenseMetaData> getDefaultSelections()
  {
    // NOTE: Selection of default license is kind of an art
    List<LicenseMetaData> selected = new LinkedList<>(_available_licenses);
    
    // Remove all the licenses that can't be used on this version
    Iterator<LicenseMetaData> it = selected.iterator();
    
    while (it.hasNext() == true)
    {
      if (canUse(it.next()) == false)
        it.remove();
    }
    
    // Example: offered A (usable, not installed), B (outside the version range) and C (usable,
    // installed); B was dropped above, leaving [A, C].
    if (selected.isEmpty() == true)
    {
      // no default selection possible
      return selected;
    }
    
    // Now, remove all the licenses that are not currently installed
    List<LicenseMetaData> installed = new LinkedList<>(selected);
    PrivilegeManager pm = PrivilegeManager.getInstance();
    
    it = installed.iterator();
    
    while (it.hasNext() == true)
    {
      // A serial counts as installed when the PrivilegeManager holds a privilege set for it.
      if (pm.getPrivilegeSet(it.next().serial) == null)
        it.remove();
    }
    
    // In the example, installed is [C], so only C is checked; had neither been installed, the
    // one-element view [A] of selected would be returned.
    if (installed.isEmpty() == false)
    {
      // User is currently upgrading
      return installed;
    }
    
    // None installed yet, use the first usable license
    return selected.subList(0, 1);
  }
  
  private boolean canUse(LicenseMetaData license)
  {
    // Checks the target version held in _version against the license's minimum and maximum
    // software versions through Utils.checkBoundries.
    return Utils.checkBoundries(license.minimum_software_version, _version, 
        license.maximum_software_version);
  }
  
  private TableViewerColumn createColumn(String heading_key, ColumnLayoutData width, 
      ColumnLabelProvider clp)
  {
    ColumnConfig config = new ColumnConfig();
    
    config._layout_data = width;
    config._heading = TextFactory.getText(heading_key);
    config._label_provider = clp;
    config.setSortByLabel();
    
    // The heading is localized from heading_key, and ColumnConfig adds the column to the license
    // viewer.
    return config.createColumn(_licenses_to_update);
  }
  
  public void setTargetVersion(int version)
  {
    _version = version;
  }
  
  // -- Private Fields--
  
  CheckboxTableViewer _licenses_to_update;
  private Collection<LicenseMetaData2> _available_licenses;
  /**
   * Defaults to the current license version; setTargetVersion takes effect only if called before
   * open, because default selections are computed in createCustomArea.
   */
  private int _version = CurrentLicenseVersion.get();
  private String _sub_text = null;
  private final PortalServiceDatabase _database;
  private final LicenseInstallListener _listener;
}
