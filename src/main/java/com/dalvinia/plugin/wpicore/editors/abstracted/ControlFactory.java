/*
 * Builds a HasControl's widgets inside a given SWT parent composite.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import org.eclipse.swt.widgets.Composite;

public interface ControlFactory {
    public HasControl createControl(Composite parent);
}
