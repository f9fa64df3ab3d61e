/*
 * Contract for one tab in the network tools folder: its label, its tooltip, its icon, and a body
 * control built under the given parent.
 */
package com.dalvinia.plugin.wpicore.view.nettools;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class ToolTab
{

    public abstract String getName();

    public abstract String getToolTip();

    public abstract Image getImage();

    public abstract Control createBody(Composite parent);

}
