/*
 * Hides unchanged diff elements from a compare viewer while a toggle action is checked. When the
 * action is unchecked, filter returns the input array untouched. Otherwise ViewerFilter runs
 * select on each element, which drops only IDiffElements whose kind is NO_CHANGE.
 */
package com.dalvinia.plugin.wpicore.compare.view;

import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filters out any elements which haven't been changed while the show-changed action is checked.
 */
public class ShowChangedFilter extends ViewerFilter {
    /**
     * Toggle read live on every filter and select call, so a change to its checked state applies
     * the next time the viewer refilters.
     */
    private final IAction _show_changed_action;

    public ShowChangedFilter(final IAction action) {
        super();
        if (action == null) {
            throw new NullPointerException("action");
        }
        _show_changed_action = action;
    }

    @Override
    public Object[] filter(final Viewer parent, final Object input, final Object[] elements) {
        if (_show_changed_action.isChecked() == false) {
            // since action is not checked, no filtering will be done
            return elements;
        }
        return super.filter(parent, input, elements);
    }

    @Override
    public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
        // Elements that are not IDiffElement are kept, as is any diff element whose kind is
        // something other than NO_CHANGE.
        if (_show_changed_action.isChecked() &&
            element instanceof IDiffElement && ((IDiffElement) element).getKind() == Differencer.NO_CHANGE) {
            return false;
        }
        return true;
    }

}
