/*
 * Activates a license through the portal: autoSubmit builds a LicenseActivator over a portal
 * connection whose login is optional and keeps the activated privilege set for a later backup
 * export. Cancel is always allowed, and exportAfterAutosubmit answers FALSE, so the wizard adds no
 * export page and can finish on the progress page.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.PrivilegeSet;

/** Model for the action of adding a privilege set. */
class LicenseActivatorJob extends ActivationJobWithManualExport
   {
   public LicenseActivatorJob(PrivilegeSet lic)
      {
      super(lic);
      }

   @Override
   public void autoSubmit()
      throws ActivationException
      {
      // Stays null until activate() returns; createExportLicenseOperation passes whatever value it
      // holds.
      _activated =
         new LicenseActivator(
            new PortalLicenseActivationConnection(
               NewPortalClientAccessor.createWithOptionalLogin()),
         _license)
         .activate();
      }

   @Override
   public boolean requestCancel(LicenseActivationWizard wizzy)
      {
      return true;
      }

   @Override
   public FileProcessingOperation createExportLicenseOperation()
      {
      return new BackupSingleLicenseOperation(_activated);
      }

   @Override
   public Boolean exportAfterAutosubmit()
      {
      return Boolean.FALSE;
      }

   private PrivilegeSet _activated = null;
   }
