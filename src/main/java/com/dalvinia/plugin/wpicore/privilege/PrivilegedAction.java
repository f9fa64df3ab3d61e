package com.dalvinia.plugin.wpicore.privilege;

public abstract class PrivilegedAction
{
}
