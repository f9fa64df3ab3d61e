/*
 * Builds the main pane of a test case editor: a header row of replay controls and a replay/test
 * case toggle, above a stacked viewer that switches among three URL views (recorded order, grouped
 * and flat). A shared TestcaseSelectionContext records whether the test case or one of its replays
 * is displayed. Header listeners change that context, and listeners registered on it re-layout the
 * pane, sync the viewer and show or hide menu sections. The constructor's steps run in a fixed
 * order because later steps read fields set by earlier ones. registerHandlers and
 * createContextMenu are separate steps that use those fields, and refresh arrives through
 * RefreshManager calling refreshNow.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ShowInViewAction;
import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.KeyFilterDisabler;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareOptions;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.plugin.wpicore.editors.actions.EditorUndoSupport;
import com.dalvinia.plugin.wpicore.editors.testcase.cookies.CookiesColumn;
import com.dalvinia.plugin.wpicore.editors.testcase.modernheader.ModernReplayHeader;
import com.dalvinia.plugin.wpicore.editors.testcase.modernheader.ToggleButtonGroup;
import com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.EditDurationGoalHandler;
import com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTimeHandler;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.ImportTransactionAction;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.StartNewPageAction;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.TestcaseStructuralModificationCommandManager;
import com.dalvinia.plugin.wpicore.playback.actions.ReplayControlPanel;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.FlatUrlViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupingParameters;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;
import com.dalvinia.plugin.wpicore.workbench.commands.OpenReportHandler;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.DisposePropogater;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * Implements RefreshManager.Refreshable so the refresh manager can drive refreshNow; the pane
 * registers itself, tied to its parent composite, as the last step of construction.
 */
public class TestcaseEditorPane implements RefreshManager.Refreshable
{

	/**
	 * The recorded-order factory must exist and be initialized before the two Show* actions wrap
	 * it. All three factories are set up before the stacked viewer is built from them. The element
	 * facade must exist before addColumns, because most columns take it. The preference manager
	 * gets this pane before addColumns and applies its selections only after every column is
	 * registered.
	 */
	public TestcaseEditorPane( final TestcaseEditor2 editor, Composite parent, TestcaseEditorData tcdata)
	{
		_tcdata = tcdata;
		_editor = editor;
		_selected_testcase = new TestcaseSelectionContext( _tcdata);
		// Built on the editor site and later handed out by getCellEditorActionHandler for cell
		// editors to redirect commands through.
		_command_handler = new KeyFilterDisabler(editor.getSite());
		_recorded_viewer = new CustomOrderedUrlTreeFactory(this);
		initializeRecordedViewer();
		_show_can_transactions = new ShowCanTransactionsAction(_recorded_viewer);
		_show_pending_transactions = new ShowPendingTransactionsAction(_recorded_viewer);
		initializeGroupViewer();
		initializeFlatViewer();
		_control = new Composite(parent, SWT.NULL);
		// Three columns: the replay controls, then the replay header, and below them the stacked
		// viewer spanning all three.
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(_control);
		ReplayControlPanel replay_controls = new ReplayControlPanel();
		ActionContributionItemFactory factory = new ActionContributionItemFactory();
		factory.setSelectionAttachment(SelectionAttachment.attachedTo(getEditor()));
		Control ctrl = replay_controls.createControl(_control, factory);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Both the controls and the header grab horizontal space, so the 200 pixel minimum keeps
		// the replay controls from being squeezed out.
		gd.minimumWidth = 200;
		ctrl.setLayoutData(gd);
		_replay_bar = new ModernReplayHeader(_control, _selected_testcase);
		_replay_bar.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// When switching to replay mode with no replay yet displayed, the listener falls back to
		// the most recent replay, index count-1; with 3 replays that is index 2. With no replays
		// nothing changes and the context stays on the test case.
		_replay_bar.addViewModeListener(new ToggleButtonGroup.ViewModeListener(){
			@Override
			public void viewModeChanged(boolean showingReplay) {
				if ( showingReplay)
				{
					HTTPTestCaseReplay replayToShow = _selected_testcase.getDisplayedReplay();
					if ( replayToShow == null)
					{
						HTTPTestCase tc = getCoreData().testcase;
						if ( tc.getNumberReplays() > 0)
							replayToShow = tc.getReplay(tc.getNumberReplays()-1);
					}
					if ( replayToShow != null)
						_selected_testcase.showReplay(replayToShow);
				}
				else
					_selected_testcase.showTestcase();
			}
		});
		// Replays are matched by name, not by the given id, and the first match wins; an unknown
		// name leaves the display as it was.
		_replay_bar.addReplaySelectedListener(new ToggleButtonGroup.ReplaySelectedListener(){
			@Override
			public void replaySelected(String replayId, String replayName) {
				HTTPTestCase tc = getCoreData().testcase;
				for ( HTTPTestCaseReplay replay : tc.getReplays())
				{
					if ( replay.getName().equals(replayName))
					{
						_selected_testcase.showReplay(replay);
						break;
					}
				}
			}
		});
		_top_viewer = new StackedSelectableUrlViewer(_control, SWT.MULTI|SWT.BORDER|SWT.FULL_SELECTION,
				new UrlViewerFactory[] {_recorded_viewer, _group_viewer, _flat_viewer}, -1);
		_top_viewer.getControl().setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		_top_viewer.setColumnsMoveable(true);
		_tc_element_facade = new TestcaseElementFacade(_selected_testcase, _top_viewer);
		// Lets the facade track changes in the grouped view.
		_group_viewer.addListener(_tc_element_facade.getGroupListener());
		EditorPreferencesManager prefmanager = _editor.getPreferenceManager();
		prefmanager.setEditor(this);
		_top_viewer.setCellLinesVisible(true);
		addColumns();
		prefmanager.applySelections();
		// Wraps the viewer's post-selection provider so selections are expressed in terms of the
		// selected test case or replay.
		_selection_adapter = new TestcaseElementSelectionProviderAdapter(_selected_testcase,
				true, true, _top_viewer.getPostSelectionProvider());
		// Seeds a current selection right away so listeners attached later, such as the menu
		// actions primed in listenInitializeAndWrapSelectionActions, read a valid selection.
		_selection_adapter.setSelection(_selection_adapter.createCurrentTestcaseSelection());
		_selected_testcase.addListener(new TestcaseSelectionSynchronizer(_top_viewer));
		EditorOptionsAction optionsAction = new EditorOptionsAction(this);
		_selection_adapter.addSelectionChangedListener(optionsAction);
		// The header's options button has no action of its own; a click is forwarded to the
		// options action through a synthesized Event copying the widget, display and time.
		_replay_bar.addOptionsListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Event event = new Event();
				event.widget = e.widget;
				event.display = e.display;
				event.time = e.time;
				optionsAction.getAction().runWithEvent(event);
			}});
		// re-layout the pane whenever the displayed testcase or replay changes
		_selected_testcase.addListener( new TestcaseSelectionContext.TestcaseChangeListener(TestcaseSelectionContext.LISTENER_PRIORITY_UI_REACT){
			@Override
			public void testcaseSelectionChanged( TestcaseSelectionContext context)
			{
				reLayout();
			}
		});
		// Handles structural edits (copy, paste and similar commands) on this pane; its handlers
		// and menu entries are attached later in registerHandlers and createContextMenu.
		_clippy = new TestcaseStructuralModificationCommandManager(this);
		// Keeps the replay header in step with the replays available; refreshReplays calls it
		// first.
		_replay_synchronizer = ReplayStatusSynchronizer.attach( this, _replay_bar);
		// Registered last, after every field that refreshNow and refreshReplays use has been
		// assigned.
		RefreshManager.getInstance().addRefreshable(this, parent);
	}
	
	/**
	 * layout(true, true) flushes cached sizes and lays out all descendants, needed when header
	 * content changes size after a test case or replay switch.
	 */
	void reLayout()
	{
		_control.layout(true,true);
	}
	
	/**
	 * Every column goes through the column preference handler, so the handler knows all columns
	 * when it builds the heading menu and applies preferences. ConnectionTimeColumn is added only
	 * when the system property enabling all columns is set.
	 */
	private void addColumns()
	{
		ColumnPreferenceHandler column_handler = _editor.getPreferenceManager().getColumnHandler();
		column_handler.registerColumn( new UrlGroupDatasourceColumn(this),_group_viewer,true);
		column_handler.registerColumn(new UrlsColumn(_tc_element_facade), null, false);
		column_handler.registerColumn(new SizeComparisonColumn(TestcaseElementSizeType.SEND, _tc_element_facade), null, false);
		column_handler.registerColumn(new SizeComparisonColumn(TestcaseElementSizeType.RECEIVE, _tc_element_facade), null, false);
		column_handler.registerColumn(new SizeComparisonColumn(TestcaseElementSizeType.TOTAL, _tc_element_facade), null, true);
		column_handler.registerColumn(new MethodColumn(), null, false);
		column_handler.registerColumn(new StatusColumn(this), null, false);
		column_handler.registerColumn(new ResponseContentTypeColumn(), null, false);
		if ( SystemProperties.getInstance().getEnableAllColumnsInTestcaseEditor())
			column_handler.registerColumn(new ConnectionTimeColumn(), null, false);
		column_handler.registerColumn(CookiesColumn.createCookiesSentColumn(_tc_element_facade), null, false);
		column_handler.registerColumn(CookiesColumn.createCookiesReceivedColumn(_tc_element_facade), null, false);
		column_handler.registerColumn(new TtfbColumn(), null, false);
		column_handler.registerColumn(new DurationColumn(_tc_element_facade), null, true);
		column_handler.registerColumn(new DurationGoalColumn(_tc_element_facade, this), null, true);
		column_handler.registerColumn(new FailureRateGoalColumn(_tc_element_facade,this), null, false);
		column_handler.registerColumn(new ThinkTimeColumn(this), _recorded_viewer, true);
		column_handler.registerColumn(new RecordedUrlColumn(this), _recorded_viewer, true);
		// DO NOT ADD COLUMNS DIRECTLY TO THE VIEWER
		MenuManager headingmanager = column_handler.createColumnSelections();
		Menu heading_menu = headingmanager.createContextMenu(_top_viewer.getControl());
		_top_viewer.setColumnHeadingContextMenu(heading_menu);
	}

	@SuppressWarnings("unused")
	private void addActions( Composite actionarea)
	{
		actionarea.setLayout(new GridLayout());
		EditorOptionsAction options = new EditorOptionsAction(this);
		_selection_adapter.addSelectionChangedListener(options);
		Control opt_button = addActionWithText(actionarea, options.getAction());
		opt_button.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false,false));
		Control view_modes = addViewModeSelector(actionarea);
		GridData modes_layout_data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		modes_layout_data.exclude = !view_modes.getVisible();
		view_modes.setLayoutData(modes_layout_data);
	}

	/**
	 * The toolbar starts hidden. One listener instance is shared by all selection actions, so the
	 * first CHECKED property change on any of them shows the toolbar, clears its layout exclusion
	 * and re-lays out, once only. The cast in the listener requires the caller to give the toolbar
	 * a GridData before any action is checked, as addActions does.
	 */
	private Control addViewModeSelector( Composite parent)
	{
		final ToolBar toolbar = new ToolBar(parent, SWT.FLAT|SWT.HORIZONTAL);
		IPropertyChangeListener make_visible_listener;
		make_visible_listener = new IPropertyChangeListener(){
			private boolean _made_visible = false;
			
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if ( !IAction.CHECKED.equals( event.getProperty()))
					return;
				if ( !_made_visible)
				{
					toolbar.setVisible(true);
					((GridData)toolbar.getLayoutData()).exclude = false;
					reLayout();
					_made_visible = true;
				}
			}
			
		};
		ToolBarManager manager = new ToolBarManager(toolbar);
		for ( IAction action : _top_viewer.getSelectionActions())
		{
			manager.add(action);
			action.addPropertyChangeListener(make_visible_listener);
		}
		manager.update(false);
		toolbar.setVisible(false);
		return toolbar;
	}
	
	/**
	 * MODE_FORCE_TEXT shows the label even when the action has an image; fill creates the widget,
	 * which is then returned for layout.
	 */
	private static Control addActionWithText( Composite area, IAction action)
	{
		ActionContributionItem contrib = new ActionContributionItem(action);
		contrib.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		contrib.fill(area);
		return (Control) contrib.getWidget();
	}

	/**
	 * The recorded-order view expands two levels automatically and hides lonely transactions.
	 */
	private void initializeRecordedViewer()
	{
		initializeCommonFactoryProperties(_recorded_viewer);
		_recorded_viewer.setName(LABEL_STEPPED_ORDER);
		_recorded_viewer.setAutoExpansionLevel(2);
		_recorded_viewer.setHideLonelyTransactions(true);
	}

	/**
	 * Package-visible and static so the same grouping rule, where paths do not match on queries,
	 * can be reused; each call returns a new instance.
	 */
	static UrlGroupingParameters getEditorGroupingParameters()
	{
		UrlGroupingParameters params = new UrlGroupingParameters();
		params.setPathsMatchQueries(false);
		return params;
	}

	private void initializeGroupViewer()
	{
		initializeCommonFactoryProperties(_group_viewer);
		_group_viewer.setName(LABEL_URL_EDITOR);
		_group_viewer.setAutoExpansionLevel(2);
		_group_viewer.setGroupingParameters(getEditorGroupingParameters());
	}

	private void initializeFlatViewer()
	{
		initializeCommonFactoryProperties(_flat_viewer);
		_flat_viewer.setName(LABEL_FLAT_VIEWER);
	}

	public Control getControl()
	{
		return _control;
	}
	
	/**
	 * Binds command ids to handlers built on this pane. The rename, performance goal and think
	 * time ids are the same ones createContextMenu contributes as menu items, so those items run
	 * these handlers.
	 */
	void registerHandlers(IHandlerService handlerservice)
	{
		_top_viewer.setHandlerService(handlerservice);
		_clippy.attachHandlers( handlerservice);
		handlerservice.activateHandler(IWorkbenchCommandConstants.FILE_RENAME, new RenameHandler( this));
		handlerservice.activateHandler(IWorkbenchCommandConstants.FILE_PROPERTIES, new PropertiesHandler(this));
		handlerservice.activateHandler("com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.EditPerformanceGoal", 
				new EditDurationGoalHandler(this));		
		handlerservice.activateHandler("com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTime", 
				new EditThinkTimeHandler(this));
		OpenReportHandler.activateForPart(getEditor());
		handlerservice.activateHandler("com.dalvinia.editor.toggle-replay", new ToggleReplayHandler(this, _selected_testcase));
	}

	private void initializeCommonFactoryProperties(final UrlViewerFactory factory)
	{
		factory.enableColumnToolTips();
		factory.getDefaultColumn(); 
	}

	public UrlViewer getUrlViewer()
	{
		return _top_viewer;
	}

	/**
	 * Menu order follows the order of add calls. Items added through a SubMenuManager land in the
	 * parent menu at the point of that add call, so start-new-page falls after the clipboard
	 * contributions and the import menu after the import.ext separator. Stepped items show only
	 * while the recorded view is selected, and configure items hide while a replay is displayed.
	 * Registering with the site, using the selection adapter, lets other contributions extend the
	 * menu.
	 */
	public void createContextMenu( final IEditorSite site)
	{
		MenuManager mm = new MenuManager();
		final Control hosting_control = _top_viewer.getControl();
		mm.add(createShowInViews());
		IAction search = _editor.getSearchAction();
		if ( search != null)
			mm.add(search);
		mm.add(createTransactionCompareOptions().asSubMenu());
		mm.add(new Separator("undo.ext"));
		mm.add(((EditorUndoSupport)_editor.getEditorActionSupport()).getUndoAction());
		mm.add(((EditorUndoSupport)_editor.getEditorActionSupport()).getRedoAction());
		SubMenuManager steppedops = createSteppedSpecificActionManager(mm);
		mm.add(new Separator("editStart"));
		_clippy.addContributions(mm, site);
		steppedops.add(createStartNewPageAction());
		SubMenuManager configureops = createConfigurableTestcaseOptionsManager(mm);
		mm.add(new Separator("import.ext"));
		configureops.add(createImportActions());
		mm.add(createExportActions());
		mm.add(new Separator());
		addCommandContribution(mm, site, IWorkbenchCommandConstants.FILE_RENAME);
		addCommandContribution(mm, site, "com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.EditPerformanceGoal");
		addCommandContribution(configureops, site, "com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTime");
		configureops.add(createChangeProtocolAction().asSubMenu());
		steppedops.add(createChangePageTransactionAction());
		configureops.add(new Separator());
		addActorsMenus( configureops);
		steppedops.add(new Separator());
		// properties entry bound to this editor's site rather than the global command
		CommandContributionItemParameter properties_params;
		// The properties entry is bound to this editor site as its service locator and takes its
		// label from the properties dialog title; it sits with the stepped-only items.
		properties_params = new CommandContributionItemParameter(site,null,
				IWorkbenchCommandConstants.FILE_PROPERTIES,CommandContributionItem.STYLE_PUSH);
		properties_params.label = TextFactory.getText("TestcasePropertiesDialog.title");
		steppedops.add(new CommandContributionItem(properties_params));
		site.registerContextMenu(mm, _selection_adapter);
		Menu menu = mm.createContextMenu(hosting_control);
		_top_viewer.setItemContextMenu(menu);
	}

	private IContributionItem createImportActions()
	{
		return listenInitializeAndWrapSelectionActions("Import", "16x16/import.png", ImportTransactionAction.createImportActions(this));
	}

	private IContributionItem createExportActions()
	{
		return listenInitializeAndWrapSelectionActions("Export", "16x16/export.png",
				new ExportTransactionAction(true,_editor.getSite()),
				new ExportTransactionAction(false, _editor.getSite()));
	}

	/**
	 * A selection that is not structured is replaced by StructuredSelection.EMPTY. Each action is
	 * registered as a selection listener and also fed the current selection at once, so its
	 * enabled state is right before the first change arrives. A null image gives a submenu without
	 * an icon.
	 */
	private IMenuManager listenInitializeAndWrapSelectionActions(String name, String image,  BaseSelectionListenerAction... actions)
	{
		ISelection selection = _selection_adapter.getSelection();
		IStructuredSelection struct_select;
		if ( selection instanceof IStructuredSelection)
			struct_select = (IStructuredSelection) selection;
		else
			struct_select = StructuredSelection.EMPTY;
		ImageDescriptor imgdescriptor = null;
		if (image != null)
			imgdescriptor = WPImageCache.getInstance().getImageDescriptor(image);
		MenuManager menu = new MenuManager(TextFactory.getText(name), imgdescriptor,null);
		for ( BaseSelectionListenerAction action: actions)
		{
			_selection_adapter.addSelectionChangedListener(action);
			action.selectionChanged(struct_select);
			menu.add(action);
		}
		return menu;
	}

	private IAction createStartNewPageAction()
	{
		StartNewPageAction newpage = new StartNewPageAction(_editor);
		_selection_adapter.addSelectionChangedListener(newpage);
		return newpage;
	}

	/**
	 * Visibility follows whether the recorded-order factory is the selected viewer, starting from
	 * the viewer's current choice and updating on each viewer switch.
	 */
	private SubMenuManager createSteppedSpecificActionManager( IMenuManager mm)
	{
		final SubMenuManager moveops = new SubMenuManager(mm);
		_top_viewer.addViewerSelectionListener(new StackedSelectableUrlViewer.ViewerSelectionListener(){
			@Override
			public void viewerSelectionChanged( UrlViewerFactory viewer, boolean visible) {
				moveops.setVisible(visible);
			}}, _recorded_viewer);
		moveops.setVisible(_top_viewer.getSelectedViewer().contains(_recorded_viewer));
		return moveops;
	}

	
	/**
	 * Configure items apply to the test case only, so the submenu is hidden whenever a replay is
	 * displayed, both at creation and on every selection change.
	 */
	private SubMenuManager createConfigurableTestcaseOptionsManager( IMenuManager mm)
	{
		final SubMenuManager configureops = new SubMenuManager(mm);
		_selected_testcase.addListener(new TestcaseSelectionContext.TestcaseChangeListener(){
			@Override
			public void testcaseSelectionChanged( TestcaseSelectionContext context) {
				configureops.setVisible(!context.isReplay());
			}});
		configureops.setVisible(!_selected_testcase.isReplay());
		return configureops;
	}
	
	/**
	 * Each show-in action gets a dispose propagator on the pane control, so it is disposed with
	 * the pane.
	 */
	private IContributionItem createShowInViews()
	{
		
		MenuManager mm = new MenuManager(TextFactory.getText("Edit_/_View_In"));
		for ( ShowInViewAction action : new ShowInViewAction[] {
				ShowInViewAction.showContentViewAction(_editor),
				ShowInViewAction.showFieldsViewAction(_editor),
				ShowInViewAction.showHeadersViewAction(_editor)} )
		{
			mm.add(action);
			_control.addDisposeListener(new DisposePropogater(action));
		}
		return mm;
	}

	/**
	 * Each actor option becomes its own submenu, follows the pane selection and is disposed with
	 * the pane control.
	 */
	private void addActorsMenus( IContributionManager cm)
	{
		for (ActorsOptions<?> aa : ActorsOptions.createActions(this))
		{
			cm.add(aa.asSubMenu());
			_selection_adapter.addSelectionChangedListener(aa);
			_control.addDisposeListener(new DisposePropogater(aa));
		}
	}

	/**
	 * Follows the pane selection for its enablement and is disposed with the pane control.
	 */
	private TransactionCompareOptions createTransactionCompareOptions()
	{
		final TransactionCompareOptions txncompare = new TransactionCompareOptions();
		_selection_adapter.addSelectionChangedListener(txncompare);
		_control.addDisposeListener(new DisposePropogater(txncompare));
		return txncompare;
	}

	private ChangeProtocolAction createChangeProtocolAction()
	{
		ChangeProtocolAction changeprot = new ChangeProtocolAction(_editor);
		_control.addDisposeListener(new DisposePropogater(changeprot));
		return changeprot;
	}

	private IAction createChangePageTransactionAction()
	{
		SetPageTransactionAction action = new SetPageTransactionAction(_editor);
		_selection_adapter.addSelectionChangedListener(action);
		_control.addDisposeListener(new DisposePropogater(action));
		return action;
	}
	
	private static void addCommandContribution( IContributionManager manager, IEditorSite site, String command)
	{
		manager.add(new CommandContributionItem(new CommandContributionItemParameter(site, null,
				command, CommandContributionItem.STYLE_PUSH)));
	}

	public ISelectionProvider getSelectionProvider()
	{
		return _selection_adapter;
	}

	public TestcaseSelectionContext getTestcaseSelection()
	{
		return _selected_testcase;
	}
	
	public TestcaseEditor2 getEditor()
	{
		return _editor;
	}
	
	public OperationHelper getOperationHelper()
	{
		return _editor.getOperationHelper();
	}

	/**
	 * Returns true only when the displayed replay is no longer among the test case's replays, for
	 * example when the shown replay was deleted; the pane then switches back to the test case. In
	 * that case the context's UI listener already calls reLayout, so it is done here only when no
	 * switch happened.
	 */
	public boolean refreshReplays()
	{
		boolean result = false;
		_replay_synchronizer.noticeAvailableReplays();
		HTTPTestCaseReplay active_replay = _selected_testcase.getDisplayedReplay();
		if ( active_replay != null &&
			 !getCoreData().testcase.getReplays().contains(active_replay) )
		{
			 _selected_testcase.showTestcase();
			 result = true;
		}
		_replay_bar.refresh();
		if ( ! result )
			reLayout();
		return result;
	}
	
	public TestcaseEditorData getCoreData()
	{
		return _tcdata;
	}
	
	public void handleReceiveFocus()
	{
		_clippy.refreshPasteState();
	}
	
	StackedSelectableUrlViewer getSelectableViewer()
	{
		return _top_viewer;
	}

	OrderedUrlTreeFactory getOrderedViewerFactory()
	{
		return _recorded_viewer;
	}
	
	public ICellEditorCommandRedirectionHandler   getCellEditorActionHandler()
	{
		return _command_handler;
	}
	
	TestcaseElementFacade getElementFacade()
	{
		return _tc_element_facade;
	}
	
	ResourceManager getEditorResourceManager()
	{
		return _editor.getResourceManager();
	}
	
	/**
	 * When refreshReplays switched back to the test case, the change has already gone through the
	 * context's listeners, so the facade reset and viewer refresh are skipped. Otherwise the
	 * facade is re-pointed at the current test case selection before the viewer refreshes.
	 */
	@Override
	public void refreshNow()
	{
		if ( refreshReplays())
			return;
		_tc_element_facade.resetSelectedTestcase(_selected_testcase);
		_top_viewer.refresh();
	}

	public void packColumns()
	{
		_top_viewer.packColumns();
	}
	
	private final TestcaseEditorData _tcdata;
	private final TestcaseEditor2 _editor;
	
	/**
	 * Created at declaration, with the flat factory, so both exist before the constructor body
	 * initializes them and builds the stacked viewer from them.
	 */
	private final UrlGroupViewerFactory _group_viewer = new UrlGroupViewerFactory();
	private final FlatUrlViewerFactory _flat_viewer 
		= new FlatUrlViewerFactory(true);
	/**
	 * Stacks the recorded, grouped and flat views, in that order, inside one control; columns,
	 * menus and handlers all attach to it.
	 */
	private final StackedSelectableUrlViewer _top_viewer;
	private final TestcaseElementFacade _tc_element_facade;
	/**
	 * Shared state for the whole pane: which test case or replay is displayed. The header, menus,
	 * viewer synchronizer and refresh path all read or change it.
	 */
	private final TestcaseSelectionContext _selected_testcase;
	/**
	 * Package-visible so other classes in this package can reach the pane's root composite.
	 */
	final Composite _control;
	private final TestcaseStructuralModificationCommandManager _clippy;
	private final TestcaseElementSelectionProviderAdapter _selection_adapter;
	private final OrderedUrlTreeFactory _recorded_viewer;
	private final ModernReplayHeader _replay_bar;
	private final ICellEditorCommandRedirectionHandler _command_handler;
	private final ReplayStatusSynchronizer  _replay_synchronizer;
	/**
	 * Both actions wrap the recorded-order factory, so that factory must exist before they are
	 * created.
	 */
	final ShowCanTransactionsAction _show_can_transactions;
	final ShowPendingTransactionsAction _show_pending_transactions;
	

	/**
	 * Display names given to the grouped, recorded-order and flat factories, looked up through
	 * TextFactory when the class loads.
	 */
	static final String LABEL_URL_EDITOR  = TextFactory.getText("TestcaseEditor.View.URL_Editor");
	static final String LABEL_STEPPED_ORDER  = TextFactory.getText("TestcaseEditor.View.Stepped_Order");
	static final String LABEL_FLAT_VIEWER = TextFactory.getText("TestcaseEditor.View.Flat");
}
