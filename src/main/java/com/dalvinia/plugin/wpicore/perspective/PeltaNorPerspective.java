/*
 * Defines the initial workbench layout for this perspective. It places the navigator in a folder
 * to the left of the editor area and a status view in a folder below the navigator. A tabbed
 * folder under the editor holds eleven views, which are named by their ID strings.
 */
package com.dalvinia.plugin.wpicore.perspective;

import com.peltanor.plugin.wpicore.navigator2.Navigator2;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The Web Performance perspective.
 */

public class PeltaNorPerspective implements IPerspectiveFactory
{
    /** Our ID */    
    public static final String ID = "com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective";
    

    /**
     * Creates the initial layout for the perspective.
     */
    public void createInitialLayout( IPageLayout layout )
    {
        // Add in all of the stuff that goes into the perspective
        layout.setEditorAreaVisible(true);
        // The left folder takes 25% of the width of the editor area. Because it is created first,
        // it runs the full height of the window.
        IFolderLayout left = layout.createFolder( "left", IPageLayout.LEFT, (float)0.25, layout.getEditorArea() );   
        left.addView( Navigator2.ID );
        // The folder is placed relative to "left", so the navigator keeps the upper 70% and the
        // status view gets the lower 30%.
        IFolderLayout stat = layout.createFolder( "stat", IPageLayout.BOTTOM, (float)0.70, "left" );
        stat.addView( "com.dalvinia.plugin.wpicore.status.StatusView" );
        // The folder is placed relative to the editor area, so it only spans the editor's column.
        // The editor keeps the upper 60%, leaving 40% for these tabs.
        IFolderLayout bottom = layout.createFolder( "bottom", IPageLayout.BOTTOM, (float)0.60, layout.getEditorArea());
        // Each string must match the ID of a view registered in the workbench.
        bottom.addView( "com.dalvinia.plugin.wpicore.content.ContentView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.headers.HeadersView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.errors.ErrorView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.progress.TestcaseProgressView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.view.fields.FieldsView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.playback.ReplayView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.actors.ActorsView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.view.search.SearchView");
        bottom.addView( "com.dalvinia.plugin.wpicore.view.servers.ServersView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.view.engines.EnginesView" );
        bottom.addView( "com.dalvinia.plugin.wpicore.view.statistics.StatisticsView" );
    }
}
