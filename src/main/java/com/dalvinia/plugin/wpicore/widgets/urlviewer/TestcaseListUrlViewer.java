/*
 * Splits a vertical sash into a labelled list of testcases above and a sub-viewer built by the
 * given factory below, at a 1:3 height ratio. Choosing testcases in the list hands them to the
 * sub-viewer as its input, so the list narrows what the sub-viewer shows. setInput fills the list,
 * selects every entry and sends the full set on; with exactly one testcase the list pane is
 * hidden. Nearly every other UrlViewer method passes straight through to the sub-viewer.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.NamedLabelProvider;
import com.dalvinia.swt.ColumnConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerService;

/** composite containing a list of testcases and viewer triggered on the testcase selection    */

public
class TestcaseListUrlViewer
        implements UrlViewer
{
    private final SashForm      _sash;
    /**
     * Package-visible, and assigned after the list's selection listener is registered; the
     * listener only reads it once a selection changes, by which time the constructor has finished.
     */
    final UrlViewer             _sub_viewer;
    private final ListViewer _testcase_list;

    public TestcaseListUrlViewer(Composite parent, int style, UrlViewerFactory subfactory)
    { _sash = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
      Composite testcase_list = new Composite(_sash, SWT.NONE);
      testcase_list.setLayout(new GridLayout());
      Label tclabel = new Label(testcase_list, SWT.LEFT);
      tclabel.setText(TextFactory.getText("Testcases"));
      tclabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
      _testcase_list = new ListViewer(testcase_list);
      GridData listdata = new GridData(SWT.FILL, SWT.FILL, true, true);
      listdata.horizontalIndent = 5;
      _testcase_list.getControl().setLayoutData(listdata);
      // Each element of the collection given to setInput becomes one list row.
      _testcase_list.setContentProvider(ArrayContentProvider.getInstance());
      _testcase_list.setLabelProvider(new NamedLabelProvider());

      // Post-selection events are delivered once a selection settles, so quick keyboard moves
      // through the list do not reset the sub-viewer's input at every step.
      _testcase_list.addPostSelectionChangedListener
      ( new ISelectionChangedListener()
       { public void selectionChanged(SelectionChangedEvent event)
         { ISelection selection = event.getSelection();
           List<?> recordings;
           // An empty selection sends an empty list on instead of casting to IStructuredSelection.
           if ( selection.isEmpty() )
               recordings = Collections.EMPTY_LIST;
           else
               recordings = ((IStructuredSelection) event.getSelection()).toList();
           // The raw cast passes the selected rows, which are the testcases given to setInput, as
           // the Collection<HTTPTestCase> that setInput expects.
           _sub_viewer.setInput((Collection) recordings); } } );

      // Created as the second child of the sash, so it is the lower pane; setWeights then gives
      // the list one quarter of the height and the sub-viewer three quarters.
      _sub_viewer = subfactory.createViewer(_sash, style);
      _sash.setWeights(new int[] { 1, 3 }); }

    public Control getControl()
    { return _sash; }

    public void setInput(Collection<HTTPTestCase> testcases)
    { Control max = null;
      // Example: one testcase maximizes the sub-viewer and hides the list; zero or three give a
      // null maximized control, which shows both panes again.
      if ( testcases.size()==1 )
          max = _sub_viewer.getControl();
      _sash.setMaximizedControl(max);

      _testcase_list.setInput(testcases);
      // A programmatic selectAll on the SWT List sends no selection event, so the post-selection
      // listener does not run and the full set is passed to the sub-viewer directly below.
      _testcase_list.getList().selectAll();
      _sub_viewer.setInput(testcases); }

    /** forwards to _sub_viewer */
    public IPostSelectionProvider getPostSelectionProvider()
    { return _sub_viewer.getPostSelectionProvider(); }

    /** forwards to _sub_viewer */
    public void addOpenListener(IOpenListener listener)
    { _sub_viewer.addOpenListener(listener); }

    /** forwards to _sub_viewer */
    public void addColumn(ColumnConfig config, boolean initial_visiblity)
    { _sub_viewer.addColumn(config, initial_visiblity); }

    /** forwards to _sub_viewer */
    public void setCellLinesVisible(boolean linesvisible)
    { _sub_viewer.setCellLinesVisible(linesvisible); }

    /** forwards to _sub_viewer */
    public void setColumnsMoveable(boolean moveable)
    { _sub_viewer.setColumnsMoveable(moveable); }

    /** forwards to _sub_viewer */
    public void setColumnVisible(ColumnConfig config, boolean visible)
    { _sub_viewer.setColumnVisible(config, visible); }

    /** forwards to _sub_viewer */
    public Collection<HTTPTestCase> getVisibleTestcases()
    { return _sub_viewer.getVisibleTestcases(); }

    /** forwards to _sub_viewer */
    public void removeFilter(ViewerFilter filter)
    { _sub_viewer.removeFilter(filter); }

    /** forwards to _sub_viewer */
    public void addFilter(ViewerFilter filter)
    { _sub_viewer.addFilter(filter); }

    /** forwards to _sub_viewer */
    public void setFilters(ViewerFilter... filters)
    { _sub_viewer.setFilters(filters); }

    /** forwards to _sub_viewer */
    public void refresh()
    { _sub_viewer.refresh(); }

    /** forwards to _sub_viewer */
    public void update(Object element, String[] properties)
    { _sub_viewer.update(element, properties); }

    /** forwards to _sub_viewer */
    public void update(Object[] elements, String[] properties)
    { _sub_viewer.update(elements, properties); }

    /** forwards to _sub_viewer */
    public void select(Collection<?> eles)
    { _sub_viewer.select(eles); }

    /** forwards to _sub_viewer */
    public ISelection getSelection()
    { return _sub_viewer.getSelection(); }

    /** forwards to _sub_viewer */
    public void setHandlerService(IHandlerService service)
    { _sub_viewer.setHandlerService(service); }

    /** first tries instanceof check of the adapter parameter against this object before forwarding to _sub_viewer */
    public Object getAdapter(Class adapter)
    { if ( adapter.isInstance(this) )
          return this;
      // Example: asking for UrlViewer or TestcaseListUrlViewer yields this wrapper; any class this
      // object is not an instance of is looked up on the sub-viewer.
      return _sub_viewer.getAdapter(adapter); }

    /** forwards to _sub_viewer */
    public void setItemContextMenu(Menu menu)
    { _sub_viewer.setItemContextMenu(menu); }

    /** forwards to _sub_viewer */
    public void setColumnHeadingContextMenu(Menu menu)
    { _sub_viewer.setColumnHeadingContextMenu(menu); }

    /** forwards to _sub_viewer */
    public ViewerComparator getCurrentSorter()
    { return _sub_viewer.getCurrentSorter(); }

    /** forwards to _sub_viewer */
    public void clearSort()
    { _sub_viewer.clearSort(); }

    /** forwards to _sub_viewer */
    public boolean canSelect(Object element)
    { return _sub_viewer.canSelect(element); }

    /** forwards to _sub_viewer */
    public void packColumns()
    { _sub_viewer.packColumns(); }
}
