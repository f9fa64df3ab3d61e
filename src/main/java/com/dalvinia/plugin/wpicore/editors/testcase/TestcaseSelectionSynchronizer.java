/*
 * Listens for changes to the displayed testcase or replay, reloads a URL viewer with the new
 * testcase, and tries to keep each active sub-viewer's selection and expanded tree paths. It first
 * captures that state by list index, because setInput replaces the viewer's content. A
 * TestcaseElementCorrelator built on the new testcase then carries the old paths and elements
 * over. Both loops walk the same list, so the captured arrays line up with the viewers.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.AbstractSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.AbstractTreeUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupTree;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;

class TestcaseSelectionSynchronizer extends TestcaseSelectionContext.TestcaseChangeListener {

  public TestcaseSelectionSynchronizer(AbstractSelectableUrlViewer viewer) {
    _viewer = viewer;
  }

  private final AbstractSelectableUrlViewer _viewer;

  public void testcaseSelectionChanged(TestcaseSelectionContext context) {
    
    // The list is read once and reused by both loops so that the indices match.
    List<UrlViewer> active_viewers = _viewer.getActivatedViewers();

    //remember selections and expanded paths of the active viewers

    ISelection[] selections = new ISelection[active_viewers.size()];
    // Slots stay null for group trees, and expanded slots also stay null for viewers that are not
    // trees.
    TreePath[][] expanded_paths = new TreePath[active_viewers.size()][];

    for (ListIterator<UrlViewer> li=active_viewers.listIterator();li.hasNext();) {
      UrlViewer viewer = li.next();
      // Group trees capture nothing; in the restore loop they only set the correlator's root.
      if (viewer instanceof UrlGroupTree) continue; //not restored below
      // After next(), previousIndex() is the position of the viewer just returned.
      int index = li.previousIndex();
      selections[index] = viewer.getSelection();
      if (viewer instanceof AbstractTreeUrlViewer)
        expanded_paths[index] = ((AbstractTreeUrlViewer)viewer).getViewer().getExpandedTreePaths();
    }

    HTTPTestCase testcase = context.getDisplayedTestcase();
    _viewer.setInput(Collections.singletonList(testcase));

    // One correlator serves every viewer, so a root group set by a group tree also affects the
    // viewers after it in list order.
    TestcaseElementCorrelator correlator = new TestcaseElementCorrelator(testcase);
    for (ListIterator<UrlViewer> li=active_viewers.listIterator();li.hasNext();) {
      UrlViewer viewer = li.next();
      if (viewer instanceof UrlGroupTree) //correlate groups against the group tree's new root
        correlator.setRootGroup(((UrlGroupTree)viewer).getRoot());

      int index = li.previousIndex();

      //restore expanded paths, rerooted to the newly displayed testcase
      if (expanded_paths[index] != null && viewer instanceof AbstractTreeUrlViewer) {
        TreePath[] rerooted = correlator.rerootAllAvailable(
          expanded_paths[index],false);
        ((AbstractTreeUrlViewer)viewer).getViewer().setExpandedTreePaths(rerooted);
      }

      // ITreeSelection is tested first because it extends IStructuredSelection; a null slot
      // matches neither branch and leaves the viewer unchanged.
      if (selections[index] instanceof ITreeSelection) {
        TreePath[] rerooted = correlator.rerootAllAvailable(
          ((ITreeSelection)selections[index]).getPaths(),true);
        viewer.getPostSelectionProvider().setSelection(new TreeSelection(rerooted));
      }
      else if (selections[index] instanceof IStructuredSelection) {
        // Flat selections are mapped element by element against the new testcase.
        List<?> correlated = correlator.correlateAllAvailable(
          ((IStructuredSelection)selections[index]).toList());
        viewer.getPostSelectionProvider().setSelection(new StructuredSelection(correlated));
      }
    }
  }
}
