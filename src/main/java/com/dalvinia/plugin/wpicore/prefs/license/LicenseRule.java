package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.swt.widgets.Shell;

/** A way to allow extensions of this project to say that license activation should only proceed
 *  when certain conditions are met. */
public interface LicenseRule
   {
   /**
    * Return false to stop the activation for this license.
    */
   boolean isLicenseApplicable(PrivilegeSet license);
   /**
    * Called to tell the user why the license was refused.
    */
   void notifyLicenseInapplicable(Shell shell);
   }
