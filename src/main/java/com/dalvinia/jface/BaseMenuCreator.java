/*
 * Creates and caches one menu per parent widget, leaving subclasses to fill it through
 * populateMenu. Each getMenu overload checks the identity map, builds and populates a new menu
 * when none is usable, and initializeMenu records the pair and hooks a dispose listener on both
 * the parent and the menu. The two listeners keep the map in step with disposal: losing the parent
 * disposes its menu, and losing the menu drops its entry. disposeMenuContents tears everything
 * down, while repopulateAllMenus refills live menus in place.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.Debug;
import com.dalvinia.swt.SwtUtils;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Base class for implementing IMenuCreator.
 */
public abstract class BaseMenuCreator
    implements IMenuCreator
{
    //
    // IMenuCreator
    //

    @Override
	public void dispose()
    {
        disposeMenuContents();
    }

    public Menu getMenu( Widget widget )
    {
        // A tool item cannot own a menu, so its tool bar is used instead, and the tool bar then
        // takes the Control path.
        if ( widget instanceof ToolItem )
        {
            widget = ((ToolItem)widget).getParent();
        }

        if ( widget instanceof Menu )
            return getMenu( (Menu)widget );
        else if ( widget instanceof Control )
            return getMenu( (Control)widget );
        else
            throw new IllegalArgumentException( "Widget is not a Menu or a Control." );
    }

    public Menu getMenu( Control parent )
    {
        Menu menu = _menus.get( parent );
        // A menu can already be disposed before its dispose event has reached the listener; such a
        // stale entry counts as absent, and the new menu replaces it in the map.
        if ( ( menu != null ) && menu.isDisposed() )
        {
            if ( DEBUG_EVENTS )
            {
                Debug.log.out( "BaseMenuCreator - child menu disposed, but disposal event not yet received", new Exception() );
            }

            menu = null;
        }

        if ( menu == null )
        {
            menu = new Menu( parent );

            initializeMenu( parent, menu );
        }

        return menu;
    }

    public Menu getMenu( Menu parent )
    {
        Menu menu = _menus.get( parent );
        if ( ( menu != null ) && menu.isDisposed() )
        {
            if ( DEBUG_EVENTS )
            {
                Debug.log.out( "BaseMenuCreator - child menu disposed, but disposal event not yet received", new Exception() );
            }

            menu = null;
        }

        if ( menu == null )
        {
            menu = new Menu( parent );

            initializeMenu( parent, menu );
        }

        return menu;
    }

    public Menu getMenu( MenuItem parent )
    {
        Menu menu = _menus.get( parent );

        if ( menu == null )
        {
            menu = new Menu( parent );

            initializeMenu( parent, menu );

            // The new menu also becomes the item's cascade menu.
            parent.setMenu( menu );
        }

        return menu;
    }

    private void initializeMenu( Widget parent, Menu child )
    {
        if ( DEBUG_EVENTS )
        {
            Debug.log.out( "BaseMenuCreator " + this + " (" + _menus.size() + " existing contributions) - initializing menu for " + parent );
        }

        // Population runs before the map entry and listeners exist, so a repopulateAllMenus call
        // made during populateMenu would not see this menu.
        populateMenu( child );

        if ( DEBUG_EVENTS )
        {
            int enabled_count = 0;
            int disabled_count = 0;
            for( MenuItem mi : child.getItems() )
            {
                if ( mi.isEnabled() )
                {
                    enabled_count++;
                }
                else
                {
                    disabled_count++;
                }
            }

            Debug.log.out( "BaseMenuCreator " + this + " created sub-menu with " + enabled_count + " enabled and " + disabled_count + " disabled items" );
        }

        _menus.put( parent, child );
        parent.addDisposeListener( _parent_disposal_listener );
        child.addDisposeListener( _child_disposal_listener );
    }

    /**
     * Populates a menu with subclass-specific content (e.g. populate with MenuItems)
     * @param menu is the menu that control either fill or repopulate.  It will
     * be empty when this method is called.
     */
    protected abstract void populateMenu( Menu menu );

    /**
     * Dispose all menu contents and reset this object.
     */
    protected void disposeMenuContents()
    {
        if ( DEBUG_EVENTS )
        {
            Debug.log.out( "BaseMenuCreator " + this + "- scrubbing " + _menus.size() + " menus" );
        }

        for( Map.Entry<Widget,Menu> me : _menus.entrySet() )
        {
            final Widget parent = me.getKey();
            if ( !parent.isDisposed() )
                me.getKey().removeDisposeListener( _parent_disposal_listener );

            final Menu child = me.getValue();
            if ( !child.isDisposed() )
            {
                // The child listener is detached before dispose so that its map scan does not run
                // while this loop is still iterating the same map.
                child.removeDisposeListener( _child_disposal_listener );
                child.dispose();
            }
        }

        // The map is cleared once at the end, because removing entries inside the for-each loop
        // would break the iteration.
        _menus.clear();
    }

    /**
     * Repopulate all cached sub-menus.
     */
    protected void repopulateAllMenus()
    {
        // An explicit iterator lets disposed menus be dropped during the walk, and live menus lose
        // all their items first so that populateMenu receives an empty menu, as its contract
        // states.
        for( Iterator<Menu> it = _menus.values().iterator(); it.hasNext(); )
        {
            Menu menu = it.next();
            if ( menu.isDisposed() )
            {
                it.remove();
                continue;
            }

            SwtUtils.disposeAll( menu.getItems() );

            populateMenu( menu );
        }
    }

    /**
     * Keys are the Control, Menu or MenuItem parents, compared by reference rather than by equals.
     */
    final Map<Widget, Menu> _menus = new IdentityHashMap<Widget, Menu>( 5 );

    final DisposeListener _parent_disposal_listener = new DisposeListener()
    {
        @Override
		public void widgetDisposed( DisposeEvent evt )
        {
            if ( DEBUG_EVENTS )
            {
                Debug.log.out( "BaseMenuCreator " + BaseMenuCreator.this + "- parent widget disposed: " + evt.widget );
            }

            // The entry is removed and the child listener detached before dispose, so the child
            // listener does not scan for an entry that is already gone.
            Menu child = _menus.remove( evt.widget );
            if ( ( child != null ) && !child.isDisposed() )
            {
                child.removeDisposeListener( _child_disposal_listener );
                child.dispose();
            }
        }
    };

    final DisposeListener _child_disposal_listener = new DisposeListener()
    {
        @Override
		public void widgetDisposed( DisposeEvent evt )
        {
            if ( DEBUG_EVENTS )
            {
                Debug.log.out( "BaseMenuCreator " + BaseMenuCreator.this + "- child menu disposed: " + evt.widget );
            }

            // Menus are stored as values, so finding the entry takes a linear scan by reference;
            // the loop stops after the first match.
            for( Iterator<Map.Entry<Widget,Menu>> it = _menus.entrySet().iterator(); it.hasNext(); )
            {
                final Map.Entry<Widget,Menu> me = it.next();
                if ( me.getValue() == evt.widget )
                {
                    final Widget parent = me.getKey();
                    if ( !parent.isDisposed() )
                        parent.removeDisposeListener( _parent_disposal_listener );

                    it.remove();
                    break;
                }
            }
        }
    };

    /**
     * Static and mutable, so setting it turns on debug logging for every instance at once.
     */
    static public boolean DEBUG_EVENTS = false;
}
