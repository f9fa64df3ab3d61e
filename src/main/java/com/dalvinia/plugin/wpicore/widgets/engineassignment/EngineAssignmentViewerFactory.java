/*
 * Builds an engine selection viewer inside the given parent; sections receive one to create their
 * content.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.swt.widgets.Composite;

public interface EngineAssignmentViewerFactory {

	public abstract EngineSelectionViewer createViewer(Composite parent);
}
