package com.dalvinia.plugin.wpicore;

public class TemporaryLicenseChecker implements Runnable
{
	public void run()
	{
	}
}
