/*
 * Builds IModifiableCollection adapters. singleton exposes one fixed element as a one-item list.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.util.modification_listeners.Modification;

import java.util.Collections;
import java.util.List;

public class ModifiableCollections {	
	public static <T> IModifiableCollection<T> singleton(final T single) {
		return new IModifiableCollection<T>() {
			@Override public List<T> get() { return Collections.singletonList(single); }
			// The value returned by modify is ignored, so the held element keeps the same
			// reference.
			@Override public void modify(Modification<T> modification) { modification.modify(single); }			
		};
	}
}
