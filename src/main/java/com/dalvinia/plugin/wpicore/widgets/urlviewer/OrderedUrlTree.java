/*
 * Shows test cases as a tree in recorded order and moves selections off rows that the content
 * provider's filters hide. The constructor installs the content provider first, because the filter
 * setters and the selection provider all cast to it and reach through it. Selections passing
 * through the retargetable provider are rewritten: each tree path, single element selection or
 * multi-test-case selection climbs to the nearest ancestor whose parent still reports children.
 * Only a changed selection is rebuilt before the base provider applies it.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ITestcaseElementTreeSelection;
import com.dalvinia.plugin.wpicore.selections.RetargetablePostSelectionProvider;
import com.dalvinia.plugin.wpicore.selections.TestcaseElementsSelection;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Composite;

public class OrderedUrlTree extends AbstractTreeUrlViewer {

    public OrderedUrlTree(Composite parent, int style, boolean using_columns) {
        super(parent, style, using_columns);

        //TODO: figure out which of these is faster (ie: don't use equals) -- more importantly don't allow adapters to interfere...and
        //also use identity hash map for storing children!
        _viewer.setUseHashlookup(true);
        _viewer.setContentProvider(new TestcaseElementTreeContentProvider());

        // With columns the columns supply the labels; without them, the title column's label
        // provider labels the whole tree.
        if (!using_columns) {
            _viewer.setLabelProvider(new TestcaseElementTitleColumn().getLabelProvider(_viewer));
        }

        // The field initializer has already run by this point, so the provider exists and can
        // start forwarding the tree's selections.
        _selection_provider.setSelectionProvider(_viewer);
    }

    /**
     * The cast holds only while the content provider set in the constructor is not replaced.
     */
    TestcaseElementTreeContentProvider getTestcaseElementContentProvider() {
        return (TestcaseElementTreeContentProvider) _viewer.getContentProvider();
    }

    public void setHideLonelyTransactions(boolean hide) {
        getTestcaseElementContentProvider().setHideLonelyTransactions(hide);
    }

    public void setShowCanTransactions(boolean showcan) {
        getTestcaseElementContentProvider().setShowCanTransactions(showcan);
    }

    public void setShowPendingTransactions(boolean showpending) {
        getTestcaseElementContentProvider().setShowPendingTransactions(showpending);
    }

    @Override
    public IPostSelectionProvider getPostSelectionProvider() {
        return _selection_provider;
    }

    /**
     * Returned by getPostSelectionProvider. It wraps the tree viewer and rewrites each incoming
     * selection in setSelection before passing it on.
     */
    private final RetargetablePostSelectionProvider<IPostSelectionProvider> _selection_provider =
            new RetargetablePostSelectionProvider<IPostSelectionProvider>() {
        /**
         * In cases where children are hidden due to filtering, this method will ensure that it selects on the
         * unhidden ancestor.  Therefore default selection & opening actions operate on the parent.
         */
        private TreePath toUnhiddenPath(TreePath path) {
            TestcaseElementTreeContentProvider content_provider = getTestcaseElementContentProvider();

            TreePath parent = path;

            // Take the path [tc, page, txn] where page reports no children: the loop moves to [tc,
            // page], then stops because tc has children, and returns [tc, page]. A one-segment
            // path stops at once because its parent is empty. An unchanged path comes back as the
            // same object, which setSelection relies on.
            do {
                path = parent;
                parent = path.getParentPath();
            } while (parent != null && parent.getSegmentCount() != 0 && !content_provider.hasChildren(parent.getLastSegment()));

            return path;
        }

        private ISingleTestcaseElementSelection toUnhiddenSelection(ISingleTestcaseElementSelection selection) {
            TestcaseElementTreeContentProvider content_provider = getTestcaseElementContentProvider();

            IRepositoryElementSelection parent = selection;

            // Selections without parent links cannot be walked, so they are passed through as the
            // same object.
            if (!(selection instanceof ITestcaseElementTreeSelection)) {
                return selection;
            }

            ITestcaseElementTreeSelection node = (ITestcaseElementTreeSelection) selection;

            // The loop climbs while the parent is a single element selection whose element reports
            // no children. It returns the first node whose parent is not such a selection or still
            // has children.
            while (parent instanceof ITestcaseElementTreeSelection) {
                node = (ITestcaseElementTreeSelection) parent;
                parent = node.getParentSelection();
                if (!(parent instanceof ISingleTestcaseElementSelection) || content_provider.hasChildren(((ISingleTestcaseElementSelection) parent).getFirstElement())) { //NOPMD
                    break;
                }
            }

            return node;
        }

        public void setSelection(ISelection selection) {
            if (selection instanceof ITreeSelection) {
                // newpaths stays null until some path actually changes, so an untouched selection
                // is passed on as the original object.
                Set<TreePath> newpaths = null;

                ITreeSelection treeselection = (ITreeSelection) selection;
                TreePath[] paths = treeselection.getPaths();

                for (int i = 0; i < paths.length; i++) {
                    TreePath unhidden = toUnhiddenPath(paths[i]);
                    if (newpaths != null) {
                        newpaths.add(unhidden);
                    } else if (unhidden != paths[i]) {
                        //the path changed...so create a new selection
                        newpaths = new LinkedHashSet<TreePath>(paths.length);

                        newpaths.addAll(Arrays.asList(paths).subList(0, i));
                        newpaths.add(unhidden);
                    }
                }


                if (newpaths != null) {
                    //one or more paths was unhidden
                    IElementComparer comparer = null;
                    // The original element comparer is kept so that equality in the rebuilt
                    // selection matches the viewer's own.
                    if (treeselection instanceof TreeSelection) { //NOPMD
                        comparer = ((TreeSelection) treeselection).getElementComparer();
                    }

                    selection = new TreeSelection(newpaths.toArray(new TreePath[newpaths.size()]), comparer);
                }
            } else if (selection instanceof ISingleTestcaseElementSelection) {
                selection = toUnhiddenSelection((ISingleTestcaseElementSelection) selection);
            } else if (selection instanceof IMultipleTestcasesMultipleElementsSelection) { //NOPMD
                Set<ISingleTestcaseElementSelection> selections = new LinkedHashSet<ISingleTestcaseElementSelection>();
                boolean changed = false;

                for (ISingleTestcaseElementSelection childselection : ((IMultipleTestcasesMultipleElementsSelection) selection).getSelectedElements()) {
                    ISingleTestcaseElementSelection unhidden = toUnhiddenSelection(childselection);
                    // This is an identity check: toUnhiddenSelection returns the same object when
                    // nothing moves.
                    changed |= unhidden != childselection;

                    selections.add(unhidden);
                }

                if (changed) {
                    // The selection is rebuilt only if at least one element moved, and duplicates
                    // collapse just as in the tree case.
                    selection = new TestcaseElementsSelection(selections);
                }
            }

            // Every selection kind ends up here, whether it was rewritten or not.
            super.setSelection(selection);
        }
    };


    public static final int LEVEL_TESTCASE = 1;
    public static final int LEVEL_WEBPAGE = 2;
    public static final int LEVEL_URL = 3;
}
