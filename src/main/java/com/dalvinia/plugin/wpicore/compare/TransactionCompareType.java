/*
 * Keeps one cascade menu item for a compare factory, whose submenu lists comparison targets from
 * the shared TransactionCompareManager. The submenu is created empty and filled by the manager the
 * first time it is shown. rebuildItemMenu replaces it only after it has been filled, so stale
 * targets are dropped while a submenu that was never opened is left alone. Construction registers
 * the type with the manager, and dispose unregisters it.
 */
package com.dalvinia.plugin.wpicore.compare;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Internal class for managing and building compare menus. The {@link TransactionCompareManager}
 * uses these internally to build the set of popups available for compare tools to apply to the
 * current selection.
 */
class TransactionCompareType extends ContributionItem {

    TransactionCompareType (TransactionCompareManager manager, CompareInputFactory factory) {
        _manager = manager;
        _factory = factory;
        // Registering here is what lets the manager's refreshTargets and dispose reach this item.
        _manager.registerType(this);
    }

    @Override
    public void fill (Menu menu, int index) {
        // Each instance fills only once, and a second fill throws.
        if (_item != null) {
            throw new IllegalStateException("item already created");
        }
        // A negative index appends the item at the end of the menu.
        if (index >= 0) {
            _item = new MenuItem(menu, SWT.CASCADE, index);
        } else {
            _item = new MenuItem(menu, SWT.CASCADE);
        }
        update();
    }

    public void update () {
        if (_item == null) {
            return;
        }
        // Text and image come from the factory on every update, and the submenu is then rebuilt.
        _item.setText(_factory.getItemText());
        _item.setImage(_factory.getImage());
        rebuildItemMenu();
    }

    @Override
    public void dispose () {
        if (_item != null) {
            _item.dispose();
            _item = null;
            _menu = null;
        }
        // This runs even when no item was created, so the manager never keeps a disposed type.
        _manager.unregisterType(this);
        super.dispose();
    }

    void rebuildItemMenu () {
        // If we haven't ever generated the menu, we can skip rebuilding it.
        if (_menu != null) {
            // A submenu that was never shown is still empty and will be filled with current data
            // on first show, so there is nothing to rebuild.
            if (!_menu_generated) {
                return;
            }
            // The old submenu, with its possibly stale targets, is disposed before a new one
            // replaces it.
            _menu.dispose();
        }
        if (_item == null) {
            return;
        }
        _menu = new Menu(_item);
        _item.setMenu(_menu);
        // This is reset so a later rebuild knows the new submenu has not been filled yet.
        _menu_generated = false;
        _menu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown (MenuEvent e) {
                _menu_generated = true;
                Menu menu = (Menu)e.widget;
                // The listener removes itself, so each submenu is filled only once. Later changes
                // arrive through rebuildItemMenu.
                menu.removeMenuListener(this);
                _manager.buildComparisonTargets(menu, _factory);
            }
        });
    }

    final CompareInputFactory _factory;

    final TransactionCompareManager _manager;

    private MenuItem _item;

    private Menu _menu;

    /**
     * This becomes true once the current submenu has been shown and filled.
     */
    boolean _menu_generated;

}
