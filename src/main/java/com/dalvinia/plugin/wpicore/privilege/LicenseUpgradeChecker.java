package com.dalvinia.plugin.wpicore.privilege;

public class LicenseUpgradeChecker
{
}
