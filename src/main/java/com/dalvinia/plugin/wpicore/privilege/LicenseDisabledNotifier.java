package com.dalvinia.plugin.wpicore.privilege;

import com.dalvinia.privilege.LicenseDisabledListener;
import com.dalvinia.privilege.PrivilegeSet;

public class LicenseDisabledNotifier implements LicenseDisabledListener
{
	@Override
	public void licenseDisabled(PrivilegeSet license)
	{
	}
}
