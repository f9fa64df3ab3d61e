package com.dalvinia.plugin.wpicore.privilege;

public class LicenseVersionUpgradeHandler
{
	public static void checkAndHandleVersionMismatch()
	{
	}
}
