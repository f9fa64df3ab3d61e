/*
 * Supplies a JFace tree viewer with a tree of steps rooted at a testcase. getElements unwraps the
 * CompactStepListDisplayInput into the single root. getChildren lists the child steps of the
 * testcase or of a step and records each child's parent in _parents as it goes, which is the only
 * source getParent answers from. inputChanged empties that map, so a parent is known only for
 * elements whose parent had its children asked for since the last input change.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of the compact step list: the testcase as the single root, below it its steps and
 * below each group step the steps it holds. Parents are those the children were last listed
 * under.
 */
public class CompactStepListDisplayContentProvider implements ITreeContentProvider
{
	@Override public Object[] getElements(Object input)
	{
		if (input instanceof CompactStepListDisplayInput)
			return new Object[] {((CompactStepListDisplayInput)input).getTestcase()};
		// Any other input, null included, gives an empty tree.
		return new Object[0];
	}

	@Override public Object[] getChildren(Object parent)
	{
		List<BrowserStepFacade> children;
		if (parent instanceof BrowserTestcaseFacade)
			children = ((BrowserTestcaseFacade)parent).getChildSteps();
		else if (parent instanceof BrowserStepFacade)
			children = ((BrowserStepFacade)parent).getChildSteps();
		else
			return new Object[0];
		for (BrowserStepFacade child : children)
			_parents.put(child, parent);
		return children.toArray();
	}

	@Override public Object getParent(Object element)
	{
		// null for an element not reached through getChildren since the last input change.
		return _parents.get(element);
	}

	@Override public boolean hasChildren(Object element)
	{
		if (element instanceof BrowserTestcaseFacade)
			return !((BrowserTestcaseFacade)element).getChildSteps().isEmpty();
		if (element instanceof BrowserStepFacade)
			return !((BrowserStepFacade)element).getChildSteps().isEmpty();
		return false;
	}

	@Override public void inputChanged(Viewer viewer, Object old_input, Object new_input)
	{
		_parents.clear();
	}

	/**
	 * Keyed by the step objects themselves, so lookups use their equals and hashCode.
	 */
	private final Map<Object, Object> _parents = new HashMap<Object, Object>();
}
