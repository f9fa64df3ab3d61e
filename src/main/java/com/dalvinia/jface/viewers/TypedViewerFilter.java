/*
 * Casts the elements of one type and passes them to selectType. Any element of another type, null
 * included, gets the fixed answer given at construction.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A viewer filter that judges the elements of one type; elements of any other type pass or not, as constructed.
 */
public abstract class TypedViewerFilter<T> extends ViewerFilter {
	private final Class<T> _type;
	private final boolean _pass_others;

	protected TypedViewerFilter(Class<T> type, boolean pass_others) {
		_type = type;
		_pass_others = pass_others;
	}

	@Override
	public final boolean select(Viewer viewer, Object parent, Object element) {
		// isInstance is false for null, so a null element gets _pass_others.
		if (_type.isInstance(element))
			return selectType(viewer, parent, _type.cast(element));
		return _pass_others;
	}

	protected abstract boolean selectType(Viewer viewer, Object parent, T element);
}
