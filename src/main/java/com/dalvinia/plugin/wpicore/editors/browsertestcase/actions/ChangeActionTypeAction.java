/*
 * Provides a JFace action labelled with a step type and static helpers that build a toolbar
 * drop-down for choosing among the current step descriptors. createControl shows the current
 * setting as a single text-and-icon tool item. Its menu is rebuilt from createActions every time
 * it opens, and choosing an entry reports that descriptor to the listener.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.modification_listeners.ChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ChangeActionTypeAction extends Action
{
	/**
	 * Placeholder action with the UNKNOWN description and a blank icon; used as the drop-down's
	 * root item.
	 */
	public ChangeActionTypeAction()
	{
		super(StepDescriptor.UNKNOWN.getDescription());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("action-blank.png"));
	}

	public ChangeActionTypeAction(StepDescriptor action_descriptor)
	{
		super(action_descriptor.getDescription());

		setActionDescriptor(action_descriptor);
	}

	/**
	 * A null descriptor is treated as UNKNOWN. The image is replaced only when the descriptor has
	 * an image key; otherwise the previous image stays.
	 */
	public void setActionDescriptor(StepDescriptor action_descriptor)
	{
		if (action_descriptor == null)
		{
			action_descriptor = StepDescriptor.UNKNOWN;
		}

		setText(action_descriptor.getDescription());

		if (action_descriptor.getImageKey() != null)
		{
			setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(action_descriptor.getImageKey()));
		}
	}

	/**
	 * Builds one action per descriptor from getCurrentDescriptors, in that order. Each anonymous
	 * subclass's run reports its own descriptor to the listener.
	 */
	public static List<ChangeActionTypeAction> createActions(final ChangeListener<StepDescriptor> listener)
	{
		List<ChangeActionTypeAction> actions = new ArrayList<ChangeActionTypeAction>();

		for (final StepDescriptor descriptor : StepDescriptor.getCurrentDescriptors())
		{
			actions.add(new ChangeActionTypeAction(descriptor)
			{
				public void run()
				{
					listener.changed(descriptor);
				}
			});
		}

		return actions;
	}

	/**
	 * setting must not be null, because its description is read directly, unlike in
	 * setActionDescriptor.
	 */
	public static Control createControl(Composite parent, StepDescriptor setting, final ChangeListener<StepDescriptor> listener)
	{
		final ToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.VERTICAL);

		ChangeActionTypeAction root_action = new ChangeActionTypeAction();

		root_action.setText(setting.getDescription());

		if (setting.getImageKey() != null)
		{
			root_action.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(setting.getImageKey()));
		}

		final MenuManager menu = new MenuManager("Choose a step type");
		// Clearing the menu before each show lets the listener below refill it from the current
		// descriptors; without this, the entries would pile up on every opening.
		menu.setRemoveAllWhenShown(true);

		menu.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				for (ChangeActionTypeAction action : createActions(listener))
				{
					manager.add(action);
				}
			}
		});

		root_action.setMenuCreator(new MenuManagerMenuCreator(menu));

		final ActionContributionItem choose_step_type = new ActionContributionItem(root_action);
		// Forces the description to appear beside the icon, so the chosen step type is readable on
		// the toolbar.
		choose_step_type.setMode(ActionContributionItem.MODE_FORCE_TEXT);

		toolbar.add(choose_step_type);

		return toolbar.createControl(parent);
	}
}
