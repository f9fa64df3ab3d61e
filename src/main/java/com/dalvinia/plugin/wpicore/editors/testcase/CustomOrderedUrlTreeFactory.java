/*
 * Specializes the ordered URL tree factory for the testcase editor. After the superclass builds
 * the tree viewer, its label provider is replaced with a TestcaseElementEmphasizer backed by the
 * editor's element facade. Cell editing is switched to double-click activation, and drag and drop
 * is attached through a DragAndDropManager. The default column becomes the editor's custom title
 * column. Every one of these additions relies on the editor pane given to the constructor.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.jface.viewers.DoubleClickColumnViewerEditorActivationStrategy;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.DragAndDropManager;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTree;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.widgets.Composite;

class CustomOrderedUrlTreeFactory extends OrderedUrlTreeFactory
{
    public CustomOrderedUrlTreeFactory(final TestcaseEditorPane editor)
    {
            // A null editor is rejected at construction, since every later hook dereferences it.
            Assert.isNotNull(editor);
            _editor = editor;
    }

    protected UrlViewer constructViewer(final Composite parent, final int style)
    {
        // The cast relies on the superclass producing an OrderedUrlTree.
        OrderedUrlTree viewer = (OrderedUrlTree) super.constructViewer(parent, style);

        TreeViewer tree = viewer.getViewer();
        tree.setLabelProvider(new TestcaseElementEmphasizer(tree.getControl(),
                                                            _editor.getElementFacade()));

        return viewer;
    }

    protected void configureViewer(final UrlViewer viewer)
    {
        // Superclass configuration runs first, and the editor activation and drag and drop below
        // are then added to the viewer it configured.
        super.configureViewer(viewer);
        OrderedUrlTree orderedviewer = (OrderedUrlTree) viewer;
        TreeViewer treeviewer = orderedviewer.getViewer();
        TreeViewerEditor.create(treeviewer,
                                new DoubleClickColumnViewerEditorActivationStrategy(treeviewer),
                                1);

        DragAndDropManager dnd = new DragAndDropManager(_editor);
        dnd.activate(orderedviewer);
    }

    protected ColumnConfig createDefaultColumn()
    {
        return new CustomTestcaseElementTitleColumn(_editor);
    }

    private final TestcaseEditorPane _editor;
}
