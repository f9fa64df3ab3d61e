/*
 * Static builders that fill the navigator's New menu, its repository file items and its file and
 * recording toolbars with fresh action instances on every call. Most actions go through the
 * factory's wrap. The New and Open toolbar buttons use wrapWithoutSelection, and a few menu
 * entries are added unwrapped. Toolbar buttons are built with size 24 and menu entries with 16.
 * Drop-downs are attached through MenuManagerMenuCreator.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class NavigatorMenus
	{
	public static MenuManager createNewMenu(ActionContributionItemFactory factory)
		{
		MenuManager menu = new MenuManager(TextFactory.getText("New"));
		// Added unwrapped, unlike every other entry in this menu.
		menu.add(new NewRepositoryFileAction(16));
		menu.add(new Separator());
		// Same constructor arguments as the size-16 HTTP entry in fillRecordingToolbar; only the
		// label is overridden here.
		final NewRecordingAction http_menu_recording = new NewRecordingAction(16,true);
		http_menu_recording.setText(TextFactory.getText("Record_HTTP"));
		menu.add(factory.wrap(http_menu_recording));
		menu.add(factory.wrap(new NewRealBrowserRecordingAction(16)));
		menu.add(factory.wrap(new NewBrowserTestcaseAction()));
		menu.add(factory.wrap(new NewTestcaseFromUrlsAction()));
		menu.add(factory.wrap(new NewEmptyTestcaseAction()));
		menu.add(factory.wrap(new NewDataSetAction()));
		menu.add(factory.wrap(new NewLoadConfigurationAction()));
		return(menu);
		}
	/**
	 * Appends to a manager the caller owns instead of creating a menu.
	 */
	public static void createRepositoryFileMenuItems(IContributionManager menu, ActionContributionItemFactory factory)
		{
		// The Open entry is added unwrapped, while the save and close entries go through the
		// factory.
		menu.add(new OpenRepositoryFileAction(16));
		// This entry and the next differ only in the boolean argument.
		menu.add(factory.wrap(new SaveRepositoryFileAction(false,16)));
		menu.add(factory.wrap(new SaveRepositoryFileAction(true,16)));
		menu.add(factory.wrap(new CloseRepositoryFileAction(16)));
		}
	
	public static void fillNavigatorToolbar(IToolBarManager toolbar, ActionContributionItemFactory factory)
		{
		//File actions
		Action new_action = new NewRepositoryFileAction(24);
		new_action.setText(TextFactory.getText("New"));
		// Builds a separate New menu for this button, so its drop-down shares no instances with
		// other menus.
		new_action.setMenuCreator(new MenuManagerMenuCreator(createNewMenu(factory)));
		toolbar.add(factory.wrapWithoutSelection(new_action));
		
		Action open_action = new OpenRepositoryFileAction(24);
		open_action.setText(TextFactory.getText("Open"));		
		// The drop-down comes from the shared recently-used instance, not from a menu built here.
		open_action.setMenuCreator(new MenuManagerMenuCreator(RecentlyUsedSupport.getRecentlyUsedInstance().createMenu()));
		toolbar.add(factory.wrapWithoutSelection(open_action));	
		
		// The button itself uses the false variant; its drop-down offers both variants at menu
		// size.
		SaveRepositoryFileAction save_action = new SaveRepositoryFileAction(false,24);
		save_action.setText(TextFactory.getText("Save"));
		final MenuManager save_menu = new MenuManager();
		save_menu.add(factory.wrap(new SaveRepositoryFileAction(false,16)));
		save_menu.add(factory.wrap(new SaveRepositoryFileAction(true,16)));
		save_action.setMenuCreator(new MenuManagerMenuCreator(save_menu));
		
		// Save and Close use plain wrap, while New and Open above use wrapWithoutSelection.
		toolbar.add(factory.wrap(save_action));
		CloseRepositoryFileAction close_action = new CloseRepositoryFileAction(24);
		close_action.setText(TextFactory.getText("Close"));
		toolbar.add(factory.wrap(close_action));
		}

	public static void fillRecordingToolbar(IToolBarManager toolbar, ActionContributionItemFactory factory)
		{
		// The Record button's drop-down holds the HTTP and the real-browser recording entries.
		NewRecordingAction start_a_new_recording = new NewRecordingAction(24,true);
		// The button and the first drop-down entry are built with the same flag; they differ only
		// in size and label.
		start_a_new_recording.setText(TextFactory.getText("Record"));
		final MenuManager recording_menu = new MenuManager();
		NewRecordingAction http_recording = new NewRecordingAction(16,true);
		http_recording.setText(TextFactory.getText("Record_HTTP"));
		recording_menu.add(factory.wrap(http_recording));
		recording_menu.add(factory.wrap(new NewRealBrowserRecordingAction(16)));
		start_a_new_recording.setMenuCreator(new MenuManagerMenuCreator(recording_menu));
		
		toolbar.add(factory.wrap(start_a_new_recording));
		}
	}
