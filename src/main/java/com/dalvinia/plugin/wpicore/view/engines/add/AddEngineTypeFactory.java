/*
 * Builds the selection viewer for one engine type inside the given parent.
 */
package com.dalvinia.plugin.wpicore.view.engines.add;

import org.eclipse.swt.widgets.Composite;

public interface AddEngineTypeFactory {

    public AddEngineSelection createSelectionViewer(Composite parent);

}
