/*
 * Shows a root datasource in a JFace tree, with each compound source's references below it
 * recursively, and reports user selections to registered listeners. The viewer is its own tree
 * input, so setRootDataSource only swaps _root_source and refreshes. When a replacement context
 * comes with a new root, the current selection is remapped through it so the same logical nodes
 * stay selected. Selection changes are sent through _listener, the implementation obtained from
 * the dispatcher holding the registered listeners.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreePathContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DatasourceTreeViewer implements ISelectionChangedListener {

    public DatasourceTreeViewer(Composite parent) {
        _viewer = new TreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        _label_provider = new DataSourceLabelProvider();
        _viewer.setLabelProvider(_label_provider);
        _viewer.setContentProvider(_content_provider);
        // Passing this as input lets the content provider read the current _root_source on each
        // refresh, so the root can change without another setInput.
        _viewer.setInput(this);
        _viewer.addSelectionChangedListener(this);
    }

    public Control getControl() { return _viewer.getControl(); }

    public void setRootDataSource(DataSource source, DataSourceReplacementContext context) {
        ISelection selection = null;
        if (context != null) {
            // The selection is captured before the root changes, since after the refresh the old
            // node objects may no longer be in the tree.
            selection = _viewer.getSelection();
            if (selection instanceof ITreeSelection) {
                TreePath paths[] = ((ITreeSelection)selection).getPaths();
                // Each segment of each path is mapped through the context: a path [R, A, S]
                // becomes [R', A', S'], each segment taken from lookupReplacedValue.
                for (int p = paths.length-1; p >= 0; --p) paths[p] = rebuild(paths[p], context);
                selection = new TreeSelection(paths);
            } else if (selection instanceof IStructuredSelection) {
                Object sources[] = ((IStructuredSelection)selection).toArray();
                // Plain structured selections have no paths, so only the selected elements
                // themselves are mapped.
                for (int s = sources.length - 1; s >= 0; --s) sources[s] = getNewValue(sources[s], context);
                selection = new StructuredSelection(sources);
            } else selection = null;
        }
        _root_source = source;
        _viewer.refresh();
        _viewer.expandAll();

        if (selection != null) {
            // JFace fires selectionChanged from setSelection; DatasourceSelectionEditor detaches
            // itself before calling here.
            _viewer.setSelection(selection);
        }
    }

    private static Object getNewValue(Object oldvalue, DataSourceReplacementContext context) {
        if (oldvalue instanceof DataSource) oldvalue = context.lookupReplacedValue((DataSource)oldvalue);
        return oldvalue;
    }

    private static TreePath rebuild(TreePath oldpath, DataSourceReplacementContext context) {
        Object newpathelements[] = new Object[oldpath.getSegmentCount()];
        for (int seg = 0; seg < newpathelements.length; ++seg) {
            newpathelements[seg] = getNewValue(oldpath.getSegment(seg), context);
        }
        return new TreePath(newpathelements);
    }

    public boolean showSource(DataSource new_source) {

        TreePath found = findSource(new_source);
        if (found == null) return false;
        _viewer.setSelection(new TreeSelection(found));

        return true;
    }

    private TreePath findSource(DataSource new_source) {
        if (_root_source == null) return null;

        ISelection selection = _viewer.getSelection();

        // Searching under the selected paths first means that when a source occurs in several
        // places, the occurrence below the current selection wins over the first one reached from
        // the root.
        if (selection instanceof ITreeSelection) {

            for (TreePath path : ((ITreeSelection)selection).getPaths()) {

                TreePath found = DatasourceContentProvider.findElement(new_source, path);
                if (found != null) return found;
            }
        }

        // Fallback: a depth-first search from the root, returning the first match in reference
        // order.
        return DatasourceContentProvider.findElement(new_source, new TreePath(new DataSource[]{_root_source}));
    }

    @Override public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();
        Collection<DataSource> sources = Collections.emptySet();
        if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
            List<?> select_list = ((IStructuredSelection)selection).toList();
            sources = new ArrayList<DataSource>(select_list.size());
            for (Object o : select_list) {
                // containsIdentity drops the same object selected twice (a source referenced from
                // two places appears twice in the tree) while keeping distinct but equal sources.
                if (o instanceof DataSource
                    && !CollectionUtils.containsIdentity(sources, o) )
                    sources.add((DataSource)o);
            }
        }
        // An empty or non-structured selection still notifies listeners, with an empty set.
        _listener.selectionChanged(sources);
    }

    private final TreeViewer _viewer;
    DataSource _root_source;

    private DataSourceLabelProvider _label_provider;
    private final DatasourceContentProvider _content_provider = new DatasourceContentProvider();

    public void addDatasourceTreeListener(DatasourceTreeViewerListener listener) {
        _listener_manger.addTarget(listener);
    }

    public void removeDatasourceTreeListener(DatasourceTreeViewerListener listener) {
        _listener_manger.removeTarget(listener);
    }


    private final MethodDispatcher _listener_manger = new MethodDispatcher(DatasourceTreeViewerListener.class);
    protected final DatasourceTreeViewerListener _listener = (DatasourceTreeViewerListener) MethodDispatcher.getImplementation(_listener_manger);

    /**
     * The single top-level element is the root, and the children of a compound source are its
     * references, so every non-compound source is a leaf.
     */
    static class DatasourceContentProvider implements ITreePathContentProvider {

        private DatasourceTreeViewer _input;

        @Override public Object[] getElements(Object inputElement) {
            if (inputElement instanceof DatasourceTreeViewer) {
                DataSource rootsource = ((DatasourceTreeViewer)inputElement)._root_source;
                if (rootsource != null) return new DataSource[]{rootsource};
            }
            return EMPTY_CHILDREN;

        }

        @Override public Object[] getChildren(TreePath parentPath) {
            Object ds = parentPath.getLastSegment();
            if (ds instanceof CompoundDataSource) return ((CompoundDataSource)ds).getReferences().toArray();
            return EMPTY_CHILDREN;
        }

        @Override public boolean hasChildren(TreePath path) {
            Object ds = path.getLastSegment();
            if (ds instanceof CompoundDataSource) { return !((CompoundDataSource)ds).getReferences().isEmpty(); }
            return false;
        }

        /**
         * Collects every path from the root to the element, since one source may be referenced by
         * several compounds; an element not under the root gives an empty array.
         */
        @Override public TreePath[] getParents(Object element) {
            if (_input != null && _input._root_source != null && element instanceof DataSource) {
                ArrayList<TreePath> paths = new ArrayList<TreePath>();
                findParents((DataSource)element, _input._root_source, new ArrayList<DataSource>(), paths);
                return paths.toArray(new TreePath[paths.size()]);
            }

            return new TreePath[0];
        }

        private static <Implementation> void findParents(DataSource find, DataSource topofstack, ArrayList<DataSource> parents, ArrayList<TreePath> paths) {
            // Identity match; the recorded path lists ancestors only, not the element itself. With
            // R → A → S, finding S gives [R, A].
            if (topofstack == find) {
                paths.add(new TreePath(parents.toArray()));
            } else if (topofstack instanceof CompoundDataSource) {

                int idx = parents.size();
                parents.add(topofstack);
                for (DataSource child : ((CompoundDataSource)topofstack).getReferences()) {
                    findParents(find, child, parents, paths);
                }
                // parents is a shared stack: the compound pushed above is popped after its
                // children are searched, so sibling branches see the right ancestors.
                parents.remove(idx);
            }
        }

        public static <Implementation> TreePath findElement(DataSource<Implementation> tofind, TreePath path) {
            Object seg = path.getLastSegment();
            // Identity, not equals; returns the path extended down to the first depth-first match,
            // or null. From [R] with R → A → S, finding S returns [R, A, S].
            if (seg == tofind) return path;
            if (seg instanceof CompoundDataSource) for (DataSource<Implementation> ds : ((CompoundDataSource<Implementation>)seg).getReferences()) {
                TreePath found = findElement(tofind, path.createChildPath(ds));
                if (found != null) return found;
            }
            return null;
        }

        @Override
        public void dispose() { _input = null; }

        @Override public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Records the input so getParents can reach the root; any other input clears it.
            if (newInput instanceof DatasourceTreeViewer) {
                _input = (DatasourceTreeViewer)newInput;
            } else _input = null;
        }

        private final static Object[] EMPTY_CHILDREN = new Object[0];
    }

}
