/*
 * Supplies the toolbar and Edit-menu entries shared by test case editors, and keeps their actions
 * aimed at whichever editor is active. init runs once: it fills the action bars from the view-mode
 * group and registers four actions as listeners on one retargetable selection provider. Each
 * setActiveEditor call then points that provider at the new editor's selection provider and hands
 * the editor to the actions that need it. Menu items are placed relative to the "additions",
 * rename and delete markers. The move operations sit in a sub-menu manager whose visibility
 * follows the checked state of the recorded-order view-mode action.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareOptions;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.StartNewPageAction;
import com.dalvinia.plugin.wpicore.selections.RetargetableSelectionProvider;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.wizards.configurator.ConfigureTestcaseOptions;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubMenuManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.part.EditorActionBarContributor;

public class TestcaseEditor2ActionBarContributer extends EditorActionBarContributor
{
	public void contributeToToolBar(IToolBarManager toolBarManager)
	{
		super.contributeToToolBar(toolBarManager);
		// The extended items are added only when the system property asks for them, and the
		// closing Separator divides them from anything contributed later.
		if(SystemProperties.getInstance().shouldUseExtendedToolbar())
		{
			toolBarManager.add(_show_up_down_sizes);
			toolBarManager.add(_txn_compare.getAction());
			toolBarManager.add(createContribution("org.eclipse.ui.navigate.expandAll", "Expand_all_Pages", "tree_expand.gif"));
			toolBarManager.add(createContribution("org.eclipse.ui.navigate.collapseAll", "Collapse_all_Pages", "tree_collapse.gif"));
			toolBarManager.add(_configure_action.getAction());
			toolBarManager.add(new Separator());
		}
	}

	/**
	 * Builds a push-style command item with no item id of its own. The label comes from the text
	 * key and the icon from the image cache; a null key or image leaves that field of the
	 * parameter unset.
	 */
	private ContributionItem createContribution(String command, String txtkey, String image)
	{
		CommandContributionItemParameter params = new CommandContributionItemParameter(getActionBars().getServiceLocator(), null, command, CommandContributionItem.STYLE_PUSH);
		if(txtkey != null)
		{
			params.label = TextFactory.getText(txtkey);
		}
		if(image != null)
		{
			params.icon = WPImageCache.getInstance().getImageDescriptor(image);
		}
		return new CommandContributionItem(params);
	}

	public void contributeToMenu(IMenuManager menuManager)
	{
		IMenuManager edit = menuManager.findMenuUsingPath("edit");
		// Every call inserts directly after "additions", so each new item lands in front of the
		// ones inserted before it. The final order is therefore show up/down sizes, configure
		// submenu, expand all, collapse all, then the transaction-compare submenu.
		edit.insertAfter("additions", this._txn_compare.asSubMenu());
		edit.insertAfter("additions", createContribution("org.eclipse.ui.navigate.collapseAll", "Collapse_all_Pages", "tree_collapse.gif"));
		edit.insertAfter("additions", createContribution("org.eclipse.ui.navigate.expandAll", "Expand_all_Pages", "tree_expand.gif"));
		edit.insertAfter("additions", _configure_action.asSubMenu());
		edit.insertAfter("additions", this._show_up_down_sizes);

		// Items inserted through move_ops still appear in the Edit menu, but they are shown or
		// hidden together through this sub manager.
		SubMenuManager	move_ops		= createSteppedActionManager(edit);
		
		
		String			ID_RENAME			= ActionFactory.RENAME.getId();
		// The IDE workbench's Edit menu has no rename entry (it is in File): its group follows delete.
		if(edit.find(ID_RENAME) == null)
		{
			// An empty marker with the rename id, placed right after delete, gives the later
			// insertAfter(ID_RENAME) calls an anchor; JFace insertAfter throws
			// IllegalArgumentException when the id is not found.
			edit.insertAfter(ActionFactory.DELETE.getId(), new GroupMarker(ID_RENAME));
		}
		
		// This is inserted first, so the three items added after rename below push it back. The
		// order after the marker becomes performance goal, think time, change protocol submenu,
		// then set page transaction.
		move_ops.insertAfter(ID_RENAME, this._set_page_transaction);

		edit.insertAfter(ID_RENAME, this._change_protocol_action.asSubMenu());
		edit.insertAfter(ID_RENAME, createContribution("com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTime", null, null));
		edit.insertAfter(ID_RENAME, createContribution("com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.EditPerformanceGoal", null, null));
		// Start new page goes directly after delete, ahead of any rename marker created above, and
		// like set page transaction it is governed by move_ops.
		move_ops.insertAfter(ActionFactory.DELETE.getId(), this._start_new_page);
	}

	/**
	 * Looks up the recorded-order action in the view-mode group. If the action exists, its checked
	 * state is mirrored onto the returned manager's visibility. If it is absent, no listener is
	 * attached and nothing here ever changes that visibility.
	 */
	private SubMenuManager createSteppedActionManager(IMenuManager mm)
	{
		final SubMenuManager move_ops = new SubMenuManager(mm);
		IAction showstepped = this._view_mode_group.getAction(StackedSelectableUrlViewer.toActionId("RecordedOrder"));
		if(showstepped != null)
		{
			IPropertyChangeListener iPropertyChangeListener = new IPropertyChangeListener()
			{

				@Override
				public void propertyChange(PropertyChangeEvent event)
				{
					// Changes to other properties, such as text or enabled, are ignored.
					if(!"checked".equals(event.getProperty()))
					{
						return;
					}
					boolean	checked;
					Object	result	= event.getNewValue();
					// The new value is usually a Boolean; anything else is converted through its
					// string, where only "true" in any letter case counts as checked.
					if(result instanceof Boolean)
					{
						checked = ((Boolean)result).booleanValue();
					}
					else
					{
						checked = Boolean.parseBoolean(result.toString());
					}

					move_ops.setVisible(checked);
				}
			};

			showstepped.addPropertyChangeListener(iPropertyChangeListener);
		}
		return move_ops;
	}

	/**
	 * super.init must run first so the action bars exist. The four selection listeners are
	 * attached once to the shared provider, not once per editor, because the provider itself is
	 * retargeted whenever the active editor changes.
	 */
	public void init(IActionBars bars, IWorkbenchPage page)
	{
		super.init(bars, page);

		this._view_mode_group.fillActionBars(bars);
		this._configure_action.setShellProvider(page.getWorkbenchWindow());

		this._provider.addSelectionChangedListener(this._txn_compare);
		this._provider.addSelectionChangedListener(this._configure_action);
		this._provider.addSelectionChangedListener(this._start_new_page);
		this._provider.addSelectionChangedListener(this._set_page_transaction);
	}

	public void setActiveEditor(IEditorPart targetEditor)
	{
		super.setActiveEditor(targetEditor);

		this._provider.setSelectionProvider(targetEditor.getSite().getSelectionProvider());
		this._show_up_down_sizes.setEditor(targetEditor);

		TestcaseEditor2 editor;
		// Only a TestcaseEditor2 supplies view-mode handlers. Any other editor clears the handler
		// group and passes a null editor to the three editor-bound actions.
		if(targetEditor instanceof TestcaseEditor2)
		{
			editor = (TestcaseEditor2)targetEditor;
			this._view_mode_group.setHandlerGroup(editor.getSwitchViewModeActions());
		}
		else
		{
			editor = null;
			this._view_mode_group.setHandlerGroup(null);
		}

		this._change_protocol_action.setEditor(editor);
		this._start_new_page.setEditor(editor);
		this._set_page_transaction.setEditor(editor);
	}

	/**
	 * Setting the provider to null stops it forwarding selections from the last editor's provider;
	 * super.dispose runs last.
	 */
	public void dispose()
	{
		this._txn_compare.dispose();
		this._provider.setSelectionProvider(null);
		this._show_up_down_sizes.dispose();
		this._view_mode_group.dispose();
		this._change_protocol_action.dispose();
		this._set_page_transaction.dispose();
		super.dispose();
	}

	/**
	 * Facilitate retargeting of the selection provider.
	 */
	private final RetargetableSelectionProvider<ISelectionProvider>	_provider				= new RetargetableSelectionProvider<ISelectionProvider>();

	private final TransactionCompareOptions							_txn_compare			= new TransactionCompareOptions();

	private final ConfigureTestcaseOptions							_configure_action		= new ConfigureTestcaseOptions();

	private final ShowUpDownSizesAction								_show_up_down_sizes		= new ShowUpDownSizesAction();

	/**
	 * Contributes its actions into the action bars once in init; the handlers behind them are
	 * swapped per editor in setActiveEditor.
	 */
	private final SwitchViewModeActionGroup							_view_mode_group		= new SwitchViewModeActionGroup();

	private final ChangeProtocolAction								_change_protocol_action	= new ChangeProtocolAction();
	
	private final StartNewPageAction								_start_new_page			= new StartNewPageAction();
	
	private final SetPageTransactionAction							_set_page_transaction	= new SetPageTransactionAction();

	public static final String GROUP_MOVE = "TCE2-Move";

}
