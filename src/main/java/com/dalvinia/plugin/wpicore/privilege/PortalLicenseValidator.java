package com.dalvinia.plugin.wpicore.privilege;

import com.dalvinia.privilege.LicenseValidator;
import com.dalvinia.privilege.PrivilegeSet;

public class PortalLicenseValidator implements LicenseValidator
{
	@Override
	public boolean isLicenseValid(PrivilegeSet license)
	{
		return false;
	}
}
