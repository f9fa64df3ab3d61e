/*
 * Shows one UrlViewer per tab of an SWT TabFolder, storing each factory on its TabItem so a
 * selected tab maps back to its factory. User clicks and programmatic selection both go through
 * setSelectedTab(TabItem), which asks the base class to select the viewer and attaches its control
 * to that tab.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/** provides multiple url viewing options. Creates a tab for each of the passed in viewer factories; the viewer of a
 * tab is created when the tab is first selected. */

public
class TabbedSelectableUrlViewer
        extends AbstractSelectableUrlViewer
{
    private final TabFolder         _folder;
    /**
     * Key under which each TabItem keeps its UrlViewerFactory; setSelectedTab and
     * getSelectedViewer read it back.
     */
    private static final String FACTORY_DATA_KEY = "factory";

    public TabbedSelectableUrlViewer(Composite parent, int style, UrlViewerFactory... viewers)
    { super(style, viewers);

      _folder = new TabFolder(parent, SWT.TOP);

      for (int idx=0; idx<viewers.length; idx++)
      { UrlViewerFactory factory = viewers[idx];
        final TabItem tab = new TabItem(_folder, SWT.NONE);
        tab.setText(factory.getName());
        tab.setImage(factory.getImage());
        tab.setData(FACTORY_DATA_KEY, factory); }

      // Activates a tab during construction so a viewer control is attached before any click: the
      // last item the folder reports as selected, otherwise the first tab; with no viewers nothing
      // is activated.
      TabItem[] selected = _folder.getSelection();
      if ( selected!=null && selected.length>0 )
          setSelectedTab(selected[selected.length-1]);
      else if ( _folder.getItemCount()>0 )
          setSelectedTab(0);

      _folder.addSelectionListener
      ( new SelectionAdapter()
        { public void widgetSelected(SelectionEvent evt)
          { setSelectedTab((TabItem) evt.item); } }); }

    void setSelectedTab(TabItem item)
    { UrlViewerFactory factory = (UrlViewerFactory) item.getData(FACTORY_DATA_KEY);
      UrlViewer viewer = selectViewer(factory);
      // Only a tab without a control gets one, so selecting the tab again keeps the control set
      // the first time.
      if ( item.getControl()==null )
          item.setControl(viewer.getControl()); }

    /**
     * SWT sends no selection event for a programmatic setSelection, so the listener does not run
     * and the viewer is attached here explicitly.
     */
    public void setSelectedTab(int tab)
    { _folder.setSelection(tab);
      setSelectedTab(_folder.getItem(tab)); }

    public Collection<UrlViewerFactory> getSelectedViewer()
    { TabItem[] tabs = _folder.getSelection();
      if ( tabs==null )
          return Collections.emptyList();
      List<UrlViewerFactory> results = new ArrayList<UrlViewerFactory>(tabs.length);
      for (TabItem item : tabs)
      { results.add((UrlViewerFactory) item.getData(FACTORY_DATA_KEY)); }
      return results; }

    protected Composite getContainer()
    { return _folder; }
}
