/*
 * Builds a dropdown for real-browser replay. A MultiAction's main action is one of three
 * PlayBrowserActions (limited, no or recorded think time), picked by radio items, followed by one
 * radio item per browser that supports real-browser replay. The picked play mode's text is stored
 * as most recently used and restored on the next build. The picked browser is kept in
 * _current_browser_selection, stored as the WebDriver default, and announced through the runnable
 * given to setBrowserTypeSelectionListener. Property-change listeners keep the item icons in step
 * with the actions' icons.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class PlayBrowserMultiActionFactory
{
	/**
	 * Created by createPlayMultiAction; the radio and browser callbacks read it, so that method
	 * must run before any of them.
	 */
	private MultiAction<PlayBrowserAction> _multi;

	/**
	 * Run after each browser choice, so it must be set before any browser item is run.
	 */
	private Runnable _browser_type_selection_listener;

	/**
	 * Stays null when no browser is flagged as WebDriver default and there is not exactly one real
	 * browser.
	 */
	private BrowserSpecification _current_browser_selection;

	public IAction createPlayMultiAction(ActionContributionItemFactory factory)
	{
		_multi = new MultiAction<PlayBrowserAction>();

		final List<IAction> actions = new ArrayList<IAction>();

		MenuManager menu = new MenuManager();

		PlayBrowserAction normal_play = constructRadioOption(
				menu, factory, actions, new PlayBrowserAction(PlayModes.playWithLimitedThinkTime()));

		// Set after its own radio item is built, so a later item whose text matches the
		// most-recently-used name overrides it.
		_multi.setAction(normal_play);

		constructRadioOption(
				menu, factory, actions, new PlayBrowserAction(PlayModes.playWithoutThinkTime()));

		constructRadioOption(
				menu, factory, actions, new PlayBrowserAction(PlayModes.playWithRecordedThinkTime()));

		menu.add(new Separator());

		int num_real_browsers = 0;
		BrowserSpecification last_real_browser = null;

		for (Browser browser : BrowserConfigurationManager.getInstance().getBrowsers())
		{
			if (browser.isRealBrowsersSupported())
			{
				last_real_browser = new BrowserSpecification(browser);
				menu.add(createChooseBrowserAction(factory, last_real_browser, browser.getIsWebDriverDefault()));

				num_real_browsers++;
			}
		}

		// A single real browser is selected even when not flagged. With several, only a flagged
		// one is selected, and the last flagged wins.
		if (num_real_browsers == 1)
		{
			_current_browser_selection = last_real_browser;
		}

		_multi.setMenuCreator(new MenuManagerMenuCreator(menu));

		return _multi;
	}

	/**
	 * Stores the action's text, which constructRadioOption compares on the next build to restore
	 * the choice.
	 */
	private final static void setAction(MultiAction<PlayBrowserAction> multi, PlayBrowserAction action)
	{
		multi.setAction(action);
		SystemProperties.getInstance().setMostRecentlyUsedPlayActionName(action.getText());
	}

	private final PlayBrowserAction constructRadioOption(
			MenuManager menu,
			ActionContributionItemFactory factory,
			final List<IAction> actions,
			final PlayBrowserAction action)
	{
		final Action radio_button_action = new Action(action.getText(), IAction.AS_RADIO_BUTTON)
		{
			@Override
			public void run()
			{
				// The radio group is kept by hand: every item is unchecked, then this one is
				// checked.
				for (IAction item : actions)
				{
					item.setChecked(false);
				}

				super.setChecked(true);

				setAction(_multi, action);
			}
		};

		action.addPropertyChangeListener(new IPropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent event)
			{
				// Passing null makes the icon follow the current selection's browser, not the
				// default browser.
				radio_button_action.setImageDescriptor(action.getImageDescriptor(null));
			}
		});

		// The first icon is the one set at construction from the default browser.
		radio_button_action.setImageDescriptor(action.getImageDescriptor());

		actions.add(radio_button_action);

		menu.add(factory.wrap(radio_button_action, action));

		// A null text never matches, so such an item starts unchecked.
		if (action.getText() != null && action.getText().equals(SystemProperties.getInstance().getMostRecentlyUsedPlayActionName()))
		{
			_multi.setAction(action);
			radio_button_action.setChecked(true);
		}
		else
		{
			radio_button_action.setChecked(false);
		}

		return action;
	}

	private final IContributionItem createChooseBrowserAction(
			ActionContributionItemFactory factory,
			final BrowserSpecification spec,
			boolean is_selected)
	{
		if (is_selected)
		{
			_current_browser_selection = spec;
		}

		final Action result = new Action(spec.findSpecifiedBrowser().getName(), IAction.AS_RADIO_BUTTON)
		{
			@Override
			public void run()
			{
				_current_browser_selection = spec;

				BrowserConfigurationManager.getInstance().setWebDriverDefaultBrowser(spec.findSpecifiedBrowser());

				_browser_type_selection_listener.run();
			}
		};

		// An item is checked only when the selected testcase's specification equals its own.
		// Selections without a specification, and other selection types, leave the check states
		// unchanged.
		ISelectionListener set_browser_type = new ISelectionListener()
		{
			public void selectionChanged(IWorkbenchPart part, ISelection sel)
			{
				if (sel instanceof BrowserTestcaseSelection)
				{
					BrowserSpecification new_spec =
							((BrowserTestcaseSelection) sel).getBrowserSpecification();
					if (new_spec == null)
					{
						return;
					}

					result.setChecked(new_spec.equals(spec));
				}
			}
		};

		// On each property change of _multi, the item takes the current main action's icon for
		// this item's browser, so the play-mode image carries that browser's icon.
		_multi.addPropertyChangeListener(new IPropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent event)
			{
				result.setImageDescriptor(_multi.getAction().getImageDescriptor(spec.findSpecifiedBrowser()));
			}
		});

		return factory.wrap(result, set_browser_type);
	}

	public void setBrowserTypeSelectionListener(Runnable runnable)
	{
		_browser_type_selection_listener = runnable;
	}

	public BrowserSpecification getSelectedBrowserSpecification()
	{
		return _current_browser_selection;
	}
}
