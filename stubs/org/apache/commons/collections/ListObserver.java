// Stand-in for the observable list of Apache Commons (org.apache.commons.collections ListObserver/ObservableList, in no served release): only the members this plug-in calls.
package org.apache.commons.collections;

import java.util.Collection;
import java.util.List;

/**
 * Told of each change of an ObservableList, after it is made.
 */
@SuppressWarnings("rawtypes")
public interface ListObserver {

	/**
	 * num elements were inserted, the first at index.
	 */
	public void elementsAdded(List list, int index, int num);

	/**
	 * The element that stood at index was removed.
	 */
	public void elementRemoved(List list, Object element, int index);

	/**
	 * The list was emptied.
	 */
	public void elementsRemoved(List list);

	/**
	 * These elements were removed in one change.
	 */
	public void elementsRemoved(List list, Collection removed);

	/**
	 * Only these elements were kept; the others were removed.
	 */
	public void elementsRetained(List list, Collection retained);

	/**
	 * The element at index was replaced.
	 */
	public void elementReplaced(List list, int index);

	/**
	 * A change could not be made.
	 */
	public void error(List list, String message, int index);
}
