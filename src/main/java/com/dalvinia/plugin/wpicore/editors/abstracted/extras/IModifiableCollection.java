/*
 * A list view of elements paired with a way to apply a Modification to them.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.util.modification_listeners.Modification;

import java.util.List;

public interface IModifiableCollection<T> {
	public List<T> get();
	public void modify(Modification<T> t);
}
