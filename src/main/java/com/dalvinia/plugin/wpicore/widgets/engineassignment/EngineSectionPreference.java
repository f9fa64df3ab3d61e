/*
 * Levels for how an engine section is offered; sections default to AVAILABLE.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

public enum EngineSectionPreference
{
 NOT_AVAILABLE,
 AVAILABLE,
 PREFERRED
}
