package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.plugin.wpicore.AppState;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * An {@link IUndoableOperation} which can tell whether it is safe to perform while the
 * application is in a given state.
 */
public interface InFlightTestcaseElementModificationOperation extends IUndoableOperation {
	/**
	 * Returning true lets the prohibiters allow this operation even when it touches the active
	 * test's context.
	 */
	boolean isSafeToPerformDuringMode(AppState state);
}
