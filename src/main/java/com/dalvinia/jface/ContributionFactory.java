/*
 * Turns one set of contribution items, supplied by createContributionItems, into either a
 * drop-down action or a sub-menu. The action is built lazily once and shows its items through a
 * menu creator that calls the subclass for each new menu. Each asSubMenu call makes a new menu
 * manager, fills it at that moment and tracks it in _sub_menus. setEnabled pushes a single enabled
 * flag to the action and to every tracked sub-menu, and dispose releases both.
 */
package com.dalvinia.jface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Adapter that allows creation of 1 or more IContributionItem from 
 * a single object.
 * <br>
 * Base class also assumes that action is enabled/disabled as a unit.
 */
public abstract class ContributionFactory
{
    public ContributionFactory( String text, ImageDescriptor descriptor )
    {
        _text = text;
        _image_descriptor = descriptor;
    }

    public IAction getAction()
    {
        if ( _action == null )
        {
            // The action is built on first request and then reused; it starts with the current
            // flag, so an earlier setEnabled(false) is not lost.
            _action = createAction();
            _action.setEnabled( isEnabled() );
        }

        return _action;
    }

    public MenuManager asSubMenu()
    {
        MyMenuManager   mm = new MyMenuManager( _text, _image_descriptor, null );

        addContributions(mm);

        // Each call returns a fresh manager with newly created items, and it stays tracked until
        // its own dispose removes it.
        _sub_menus.add( mm );

        return mm;
    }

    private void addContributions(IContributionManager manager)
    {
        for( IContributionItem item : createContributionItems() )
        {
            manager.add(item);
        }
    }

    protected ContributionListAction    createAction()
    {
        return new ContributionListAction();
    }

    public void setEnabled( boolean enabled )
    {
        _enabled = enabled;

        if ( _action != null )
        {
            _action.setEnabled( enabled );
        }

        for( MyMenuManager mm : _sub_menus )
        {
            // Where a cascade item exists its enable state is set directly, and both this manager
            // and its parent are marked dirty so that the next update redraws them.
            mm.setEnabled( enabled );
            mm.markDirty();
            mm.getParent().markDirty();
        }
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void dispose()
    {
        // The loop walks a copy because each MyMenuManager.dispose removes itself from _sub_menus
        // during the iteration.
        for( IMenuManager mm : _sub_menus.toArray(new IMenuManager[_sub_menus.size()]) )
        {
            mm.dispose();
        }

        if ( _action != null )
        {
            _action.dispose();
            // Clearing the field makes a later getAction build a new action with a new menu
            // creator.
            _action = null;
        }
    }

    protected abstract List<? extends IContributionItem>  createContributionItems();

    protected static List<ActionContributionItem>   toContributionItems( IAction... actions )
    {
        return toContributionItems(Arrays.asList(actions));
    }

    protected static List<ActionContributionItem>   toContributionItems(List<? extends IAction> actions)
    {
        // One item is made per action, in list order; an empty list gives an empty result.
        ArrayList<ActionContributionItem>   results = new ArrayList<ActionContributionItem>(actions.size());

        for( IAction action : actions )
        {
            results.add( new ActionContributionItem(action) );
        }

        return results;
    }

    public class ContributionListAction
        extends Action
    {
        public ContributionListAction()
        {
            // The drop-down style makes tool bars show an arrow, which this action answers with
            // the creator's menu.
            super( _text, Action.AS_DROP_DOWN_MENU );

            setImageDescriptor( _image_descriptor );

            setMenuCreator( _menu_creator );
        }

        /**
         * Override to implement custom behavior vs. displaying the menu.
         */
        protected boolean   runDefaultAction( Event evt )
        {
            return false;
        }

        /**
         * Overridden to respond to default SWT drop-down behavior.
         */
        @Override
		public void runWithEvent( Event evt )
        {
            // A click on the arrow always shows the menu; a click on the button body shows it only
            // when runDefaultAction returns false, which is the default.
            if ( (evt.detail != SWT.ARROW) && runDefaultAction(evt) )
            {
                return;
            }

            Widget  widget = evt.widget;

            Menu    menu = null;
            Point   location = null;
            if ( widget instanceof Control )
            {
                final Control ctrl = (Control)widget;
                Point size = ctrl.getSize();
                // The menu's top-left corner is placed at the control's bottom-left corner,
                // converted to display coordinates.
                location = ctrl.toDisplay( 0, size.y );

                menu = _menu_creator.getMenu( ctrl );
            }

            // Events whose widget is not a Control get no menu.
            if ( menu == null )
                return;

            if ( location != null )
                menu.setLocation( location );

            menu.setVisible( true );
        }

        public void dispose()
        {
            _menu_creator.dispose();
        }

        private final BaseMenuCreator   _menu_creator = new BaseMenuCreator() {
            @Override
			protected void populateMenu( Menu menu )
            {
                for( IContributionItem item : createContributionItems() )
                {
                    // Runs for each newly built menu and on repopulation, so each menu gets its
                    // own freshly created items; index -1 appends them.
                    item.fill( menu, -1 );
                }
            }
        };
    }

    class MyMenuManager
        extends MenuManager
    {
        MyMenuManager(String text, ImageDescriptor image, String id)
        {
            super(text, image, id);
        }

        @Override
		public boolean  isEnabled()
        {
            // Reports the factory's flag rather than any state kept by the manager.
            return ContributionFactory.this.isEnabled();
        }

        public void setEnabled( boolean enabled )
        {
            Menu menu = getMenu();

            if ( (menu == null) || menu.isDisposed() )
                return;

            // The flag goes on the cascade item that opens this menu; a manager whose menu has no
            // widget yet, or has no parent item, is skipped.
            MenuItem item = menu.getParentItem();
            if ( item == null )
            {
                return;
            }

            item.setEnabled( enabled );
        }

        public void dispose()
        {
            // Leaving the tracked list before disposing keeps later setEnabled calls away from
            // this manager.
            _sub_menus.remove( this );

            super.dispose();
        }
    }

    final List<MyMenuManager>   _sub_menus = new LinkedList<MyMenuManager>();

    final String    _text;
    final ImageDescriptor _image_descriptor;

    private ContributionListAction  _action = null;
    private boolean                 _enabled = true;

}
