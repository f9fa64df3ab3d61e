/*
 * Deactivates a license through the portal and keeps the returned privilege set in _deactivated,
 * which the export page then moves to a file. exportAfterAutosubmit answers TRUE, so the wizard
 * always adds the export page and cannot finish on the progress page. Cancelling after a
 * deactivation first asks whether to save the result.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;

class LicenseDeactivatorJob extends ActivationJobWithManualExport
   {
   public LicenseDeactivatorJob(PrivilegeSet privs)
      {
      super(privs);
      }

   @Override
   public void autoSubmit()
      throws ActivationException
      {
      _deactivated =
         new LicenseActivator(
            new PortalLicenseActivationConnection(
               NewPortalClientAccessor.createWithOptionalLogin()),
            _license)
            .deactivate();
      }

   @Override
   public boolean requestCancel(LicenseActivationWizard wizzy)
      {
      // The warning appears only after a deactivation has returned a result. Button 0 ("save") is
      // the default, and choosing it refuses the cancel so the user can still export; other
      // answers let the cancel proceed.
      if (_deactivated != null)
         {
         int result = new MessageDialog(
            wizzy.getContainer().getShell(),
            TextFactory.getText("LicenseDeactivatorJob.warning_deactivation_title"),
            null,
            TextFactory.getText("LicenseDeactivatorJob.warning_deactivation_message"),
            MessageDialog.WARNING,
            new String [] {
               TextFactory.getText("LicenseDeactivatorJob.warning_deactivation_button_save"),
               TextFactory.getText("LicenseDeactivatorJob.warning_deactivation_button_nosave")},
            0).open();
         if (result == 0)
            {
            return false;
            }
         }
      return true;
      }

   @Override
   public FileProcessingOperation createExportLicenseOperation()
      {
      return new MoveLicenseOperation(_deactivated);
      }

   @Override
   public Boolean exportAfterAutosubmit()
      {
      return Boolean.TRUE;
      }
   /**
    * Null until autoSubmit succeeds; both requestCancel and the move operation read it.
    */
   PrivilegeSet _deactivated = null;
   }
