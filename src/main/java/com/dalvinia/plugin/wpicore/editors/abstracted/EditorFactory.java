/*
 * Single-method factory: createControl builds an editor under parent and connects the given
 * listener to it.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.swt.widgets.Composite;

public interface EditorFactory<S>
{
	public Editor<S> createControl(Composite parent, ChangeListener<Modification<S>> listener);
}
