/*
 * Accepts a license only when both its expired and obsolete checks are false, and otherwise tells
 * the user with an information dialog built from the LicenseIsCurrent text keys.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/** Requires that the license passed for activation be neither expired nor obsolete. */
public class LicenseIsCurrent implements LicenseRule
   {
   /**
    * Returns false as soon as either check holds, so an expired license is refused even if it is
    * not obsolete.
    */
   public boolean isLicenseApplicable(PrivilegeSet license)
      {
      if (!license.isExpired() && !license.isObsolete())
         {
         return true;
         }
      return false;
      }
   
   public void notifyLicenseInapplicable(Shell shell)
      {
      MessageDialog.openInformation(
         shell,
         TextFactory.getText("LicenseIsCurrent.title"),
         TextFactory.getText("LicenseIsCurrent.message"));
      }
   }
