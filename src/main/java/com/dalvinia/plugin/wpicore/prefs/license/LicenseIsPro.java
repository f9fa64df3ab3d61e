/*
 * Accepts a license only when it has a privilege named "dynamic", and otherwise shows an
 * information dialog using the LicenseIsPro text keys.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/** Conditional activation rule: requires that the user intends to activate a Pro license. */
public class LicenseIsPro implements LicenseRule
   {
   public boolean isLicenseApplicable(PrivilegeSet license)
      {
      // Only a non-null result from getPrivilege("dynamic") counts as present; a license without
      // that privilege is refused.
      if (license.getPrivilege("dynamic") != null)
         {
         return true;
         }
      return false;
      }

   public void notifyLicenseInapplicable(Shell shell)
      {
      MessageDialog.openInformation(
         shell,
         TextFactory.getText("LicenseIsPro.title"),
         TextFactory.getText("LicenseIsPro.message"));
      }
   }
