package com.dalvinia.plugin.wpicore.privilege;

import java.util.Collection;

/**
 * LicenseInstallDialog calls this after an install run, passing only the serials that succeeded.
 */
public interface LicenseInstallListener
{
  /**
   * Invoked when the set of provided <em>licenseSerials</em> is installed.
   * 
   * @param licenseSerials the serial number of the licenses that were succesfully installed.
   */
  public void licensesInstalled(final Collection<String> licenseSerials);
}
