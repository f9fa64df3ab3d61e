package com.dalvinia.plugin.wpicore.privilege;

/**
 * Base class of the shared actions that are offered by the licensed product (such as opening a
 * baseline report). It holds no members: the subclasses bring their own window and run
 * methods.
 */
public abstract class PrivilegedAction
{
}
