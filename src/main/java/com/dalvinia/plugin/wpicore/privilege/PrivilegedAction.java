package com.dalvinia.plugin.wpicore.privilege;

/**
 * Base class of the shared actions that are offered by the licensed product (such as opening a
 * baseline report). The subclasses bring their own window and run methods; nothing in this build
 * creates or runs such an action yet.
 */
public abstract class PrivilegedAction
{
}
