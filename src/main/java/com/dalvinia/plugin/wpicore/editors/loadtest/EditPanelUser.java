/*
 * Callback through which the ramp editors report which part of the load test changed, and through
 * which they can ask whether it may be modified; testcaseSelectionChanged does nothing by default.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

public interface EditPanelUser
{
	public enum EventSource 
	{
		DURATION_SCALAR,
		DURATION_TYPE,
		TEST_PLAN,
		PROFILE_ENTRY,
		PROFILE_TESTCASE,
		@Deprecated LEGACY_VU_PROFILE,
	}

	public void handleEvent(EventSource changed);

	public boolean isModifiable(); 

	public boolean hasLegacyHostnameRedirect();
	
	public default void testcaseSelectionChanged()
	{
	}
}
