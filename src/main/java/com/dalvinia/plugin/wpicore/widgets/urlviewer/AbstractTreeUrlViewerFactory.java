/*
 * Factory base for tree viewers that keeps an auto-expansion level and applies it both to each
 * viewer it configures and to its current viewer; a level of 0 leaves the viewer's own default
 * untouched.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

public abstract class AbstractTreeUrlViewerFactory extends UrlViewerFactory
{
    public AbstractTreeUrlViewerFactory( final String name, final String image, final String id )
    {
        super( name, image, id );
    }

    @Override
    protected void configureViewer( UrlViewer viewer )
    {
        if ( _auto_expansion_level != 0 )
            ((AbstractTreeUrlViewer)viewer).setAutoExpansionLevel( _auto_expansion_level );

        super.configureViewer( viewer );
    }

    public void setAutoExpansionLevel( final int level )
    {
        _auto_expansion_level = level;
        if ( _viewer != null && level != 0 )
            ((AbstractTreeUrlViewer)_viewer).setAutoExpansionLevel( level );
    }

    private int _auto_expansion_level = 0;
}
