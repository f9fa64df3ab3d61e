package com.dalvinia.plugin.wpicore.selections;

import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;

import java.util.Collection;

import org.eclipse.jface.viewers.ISelection;

/**
 * A cheesy collection of static utility methods for selection manipulation
 */
public class PeltaNorSelections
{
	/**
	 * @return a meaningful single selection when possible
	 */
	public static ISingleTestcaseMultipleElementsSelection resolveToSingleTestcase(ISelection selection)
	{
		// The navigator wrapper is removed first so the type checks below see the underlying
		// selection.
		selection = resolveSingular(selection);
		if(selection instanceof IMultipleTestcasesMultipleElementsSelection) {
			final Collection<? extends ISingleTestcaseElementSelection> selections = ((IMultipleTestcasesMultipleElementsSelection)selection).getSelectedElements();
			if(!selections.isEmpty()) {
				// A multi-testcase selection is narrowed to its first element. An empty one is
				// left as it is.
				selection = (ISelection)selections.iterator().next();
			}
		}
		
		if(selection instanceof ISingleTestcaseMultipleElementsSelection)
			return (ISingleTestcaseMultipleElementsSelection)selection;

		// Null when the selection does not resolve to a single testcase.
		return null;
	}
	
	/**
	 * @return a meaningful BrowserTestcaseSelection when possible
	 */
	public static BrowserTestcaseSelection resolveToBrowser(ISelection selection)
	{
		selection = resolveSingular(selection);
		
		if(selection instanceof BrowserTestcaseSelection)
			return (BrowserTestcaseSelection)selection;

		return null;
	}
	
	/**
	 * @return the only selection if the selection represents a single item.
	 */
	public static ISelection resolveSingular(ISelection selection)
	{
		// Cheesy hack to try and get more meaningful selection... Otherwise
		// commands can't work over NavigatorSelection (=anything selected in
		// the Trainer Navigator tree)
		if(!(selection instanceof NavigatorSelection))
			return selection;
		
		final NavigatorSelection naviselect = (NavigatorSelection)selection;
		// Only a single resource is unwrapped. Multiple resources keep the navigator selection.
		if(naviselect.getResources().size() == 1) {
			
			// The selection of a NavigatorResource can be null; a null selection
			// indicates that the underlying resource can't be selected.
			final ISelection single_selection = ((NavigatorResource)naviselect.getResources().iterator().next()).getSelection();
			if(single_selection != null)
				selection = single_selection;
		}
		// The input comes back unchanged when it cannot be narrowed.
		return selection;
	}
}
