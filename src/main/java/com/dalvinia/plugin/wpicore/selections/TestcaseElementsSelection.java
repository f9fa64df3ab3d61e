package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A selection of elements from multiple testcases.
 * 
 * Methods in this class should mainly be based on the fact that they deal
 * with multiple testcases.  Some testcases might have multiple elements, so
 * methods like iterator() will need to flatten those elements.
 */

public class TestcaseElementsSelection implements IMultipleTestcasesMultipleElementsSelection {

	/**
	 * Kept by reference, so changes to the caller's collection show through.
	 */
	private final Collection<? extends ISingleTestcaseElementSelection> _sub_selections;

	public TestcaseElementsSelection(Collection<? extends ISingleTestcaseElementSelection> selections) {
		_sub_selections = selections;
	}

	public Object getFirstElement() {
		if(isEmpty())
			return null;
		// The first element of the first sub-selection, in the collection's iteration order.
		ISingleTestcaseElementSelection firstsub = CollectionUtils.first(_sub_selections);
		return firstsub.getFirstElement();
	}

	public Iterator<?> iterator() {
		// Iterates a fresh flattened copy, so it is not affected by later changes.
		return toList().iterator();
	}

	public int size() {
		// Counts sub-selections, not flattened elements. With 2 sub-selections of 3 elements each,
		// size() is 2 while toList() has 6.
		return _sub_selections.size();
	}

	public Object[] toArray() {
		return toList().toArray();
	}

	public List<?> toList() {
		// Sized by the sub-selection count; the list grows if sub-selections hold several
		// elements.
		List<Object> values = new ArrayList<Object>(_sub_selections.size());
		for(ISingleTestcaseElementSelection selection : _sub_selections) {
			values.addAll(selection.toList());
		}
		return values;
	}

	public boolean isEmpty() {
		return _sub_selections.isEmpty();
	}

	public Collection<? extends ISingleTestcaseElementSelection> getSelectedElements() {
		// Read-only view over the live collection.
		return Collections.unmodifiableCollection(_sub_selections);
	}

}
