/*
 * Hosts a set of network tool tabs in a workbench selection view. createView builds a folder with
 * its tabs at the bottom, adds one tab item for each ToolTab, and lets each tab build its own body
 * inside the folder. The only tab installed is the route finder. The selection hooks accept every
 * input and do nothing, so what the view shows does not depend on the current selection.
 */
package com.dalvinia.plugin.wpicore.view.nettools;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.plugin.wpicore.view.statistics.TestStatsPanel;
import com.dalvinia.util.LengthyOperationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NetworkToolsView extends WPSelectionView
{
   public static final String ID = "com.dalvinia.plugin.wpicore.view.nettools.NetworkToolsView";
    private final String _title_tooltip = TextFactory.getText("NetworkToolsView.tooltip.title");
    public TestStatsPanel _test_stats_panel;
    private ToolTab[] _tabs;

    private CTabFolder _folder;

    @Override
    public boolean showContentAtStartup()
    {
        return true;
    }

    @Override
    public String getToolTipForTitle()
    {
        return _title_tooltip;
    }

    @Override
    public Control createView(Composite parent)
    {

        //----------------------------------
        Composite body = new Composite(parent, SWT.NONE);
        // FillLayout makes the single child folder fill the whole body area.
        body.setLayout(new FillLayout());


        _folder = new CTabFolder(body, SWT.BOTTOM);
        _folder.setSimple(true);
        _folder.setUnselectedCloseVisible(false);
        _folder.setBorderVisible(false);

        //----------------------------------

        _tabs = new ToolTab[1];
        // To add a tool, enlarge this array and fill the new slot; the loop below calls methods on
        // every entry, so a null slot would fail there.
        _tabs[0] = new RouteFinderPanel();


        for (ToolTab tab : _tabs)
        {
            CTabItem item = new CTabItem(_folder, SWT.NONE);
            item.setText(tab.getName());
            item.setToolTipText(tab.getToolTip());
            item.setImage(tab.getImage());

            // The body is created with the folder as its parent, because the control of a CTabItem
            // must be a child of its folder.
            item.setControl(tab.createBody(_folder));
        }

        // Opens the view on the first tab, the route finder.
        _folder.setSelection(0);
        return body;
    }

    @Override
    public String getUpdatePendingMessage()
    {
        return "<error>";
    }

    @Override
    public boolean showSelection(Object selection)
            throws LengthyOperationException
    {
        return true;
    }

    @Override
    public String getNoDisplayMessage()
    {
        return "<error>";
    }

    @Override
    public boolean validateId(Object selection)
    {
        return true;
    }

}
