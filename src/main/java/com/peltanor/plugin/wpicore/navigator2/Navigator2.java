/*
 * Drives a workbench view that shows open repositories as a tree and acts as the window's
 * selection provider. On creation it opens the repositories from the currently-used list and
 * builds two stacked layers: a placeholder with new and open buttons, and a toolbar over the tree.
 * A shared refresh observer listens to the repository list and to each repository, queues added
 * items for expansion, and asks for a refresh. Refreshes are coalesced onto the UI thread and
 * switch layers when repositories appear or vanish. Selection flows out through private listeners
 * and back in from the workbench when linking is on, with guard flags stopping echo loops.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.CleanupRepositoryAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ExportDatasetAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ExportReportAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ExportReportMetricsAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ImportDatasetAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ImportServerMonitorLogsAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorCopyAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorDeleteAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorEditAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorMenus;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorPasteAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorPropertiesAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorRenameAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorRunTestsAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorSelectAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NewRepositoryFileAction;
import com.peltanor.plugin.wpicore.navigator2.actions.OpenInFileSystemAction;
import com.peltanor.plugin.wpicore.navigator2.actions.OpenRepositoryFileAction;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.peltanor.plugin.wpicore.navigator2.actions.ServerMetricsExportAction;
import com.peltanor.plugin.wpicore.navigator2.actions.UploadReportAction;
import com.peltanor.plugin.wpicore.navigator2.actions.UploadTestResultsAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ViewOnPortalAction;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadtestResultResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.RepositoryResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.analyzer.replay.BaseReplayListener;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.playback.actions.StartLoadTestAction;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.configurator.ConfigureTestcaseOptions;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.part.ViewPart;

/**
 * Serves both as the selection provider for its site and as a listener to the window's selection
 * service, so it both sends and receives selections.
 */
public class Navigator2 extends ViewPart implements ISelectionProvider, ISelectionListener {

    /**
     * Construction order matters: repositories are opened first, the layers and viewer are built,
     * and only then are observers and listeners hooked up, since those callbacks reach into
     * _viewer and the stack.
     */
    public void createPartControl( final Composite parentish ) {
        // Each entry in the list is a repository path, and all of them are logged and opened
        // together.
        List<String> repos_to_open = RecentlyUsedSupport.getCurrentlyUsedInstance().getList();
        Debug.log.out( "Navigator2.createPartControl: Loading " + repos_to_open.size() + " repositories from currently_used.jso" );
        for( String repo : repos_to_open ) {
            Debug.log.out( "  - " + repo );
        }
        // The listener used here comes from NavigatorUtils rather than the view's own
        // RefreshObserver, which does not exist yet at this point.
        RepositoryManager.getInstance().openAll( repos_to_open, NavigatorUtils.getOpenRepositoryListener() );

        // Registers the view as the selection provider and also subscribes it to other parts'
        // selections, which selectionChanged handles only when linking is on.
        getSite().setSelectionProvider( this );
        getSite().getWorkbenchWindow().getSelectionService().addSelectionListener( this );

        _viewer_layer = parentish;
        _stack = new StackLayout();
        _viewer_layer.setLayout( _stack );

        // The placeholder starts on top; the first refresh replaces it with the tree layer if any
        // repository is open.
        _stack.topControl = createNoOpenRepositoriesLayer();

        // Two-column grid with every margin and spacing set to zero, so the toolbar and tree sit
        // flush against the view edges.
        _some_open_repositories = new Composite( _viewer_layer, SWT.NONE );
        GridLayout layout = new GridLayout( 2, false );
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginRight = 0;
        layout.marginLeft = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        _some_open_repositories.setLayout( layout );

        ToolBar tb = createNavigatorToolbar( _some_open_repositories );
        tb.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 2, 1 ) );

        // SWT.MULTI allows several nodes to be selected, which the copy, delete and drag paths all
        // rely on.
        _viewer = new TreeViewer( _some_open_repositories, SWT.MULTI | SWT.BORDER );
        _viewer.getControl().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 ) );

        ColumnViewerToolTipSupport.enableFor( _viewer );

        _viewer.setContentProvider( new NavigatorContentProvider() );
        NavigatorLabelProvider labeler = new NavigatorLabelProvider();
        // The label provider is also registered as a tree listener, so it is told when nodes
        // expand or collapse.
        _viewer.addTreeListener( labeler );
        _viewer.setLabelProvider( labeler );
        _viewer.setSorter( new NavigatorSorter() );

        // The tree's input is the content provider's shared root object, not a per-view model.
        _viewer.setInput( NavigatorContentProvider.root() );

        _viewer.addOpenListener( createOpenListener() );
        _viewer.addSelectionChangedListener( createTreeViewerSelectionChangedListener() );

        // Because setRemoveAllWhenShown is true, the context menu is emptied and rebuilt by
        // fillContextMenu on each opening, so it always reflects the current selection.
        MenuManager menu_manager = new MenuManager();
        menu_manager.setRemoveAllWhenShown( true );
        menu_manager.addMenuListener( createMenuListener() );
        Menu menu = menu_manager.createContextMenu( _viewer.getControl() );
        _viewer.getControl().setMenu( menu );
        // Registering the manager lets other plug-ins add items through the MB_ADDITIONS group
        // marker placed by fillContextMenu.
        getSite().registerContextMenu( menu_manager, this );

        setupDragSupport();

        // The same lazily created observer watches the repository list and each repository already
        // in it, so both list changes and item changes lead to a refresh.
        RepositoryManager.getInstance().getRepositoryList().addObserver( getRefreshObserver() );
        for( Object r : RepositoryManager.getInstance().getRepositoryList() ) {
            getRefreshObserver().registerWith( r );
        }

        // Also hands the observer to RefreshManager, tied to the tree control, so external refresh
        // requests arrive through refreshNow.
        RefreshManager.getInstance().addRefreshable( getRefreshObserver(), _viewer.getControl() );

        createActionContributions();

        // When the view's composite is disposed, the workbench selection listener, the list
        // observer and the per-repository listeners are taken off again, using the same observer
        // instance that was added.
        _viewer_layer.addDisposeListener( new DisposeListener() {
            public void widgetDisposed( DisposeEvent e ) {
                getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener( Navigator2.this );
                RepositoryManager.getInstance().getRepositoryList().removeObserver( getRefreshObserver() );
                for( Object r : RepositoryManager.getInstance().getRepositoryList() ) {
                    ((Repository) r).removeRepositoryListener( getRefreshObserver() );
                }
            }
        } );

        // A finished replay triggers a refresh so the tree picks up whatever the replay produced.
        Replayer.getInstance().addReplayerListener( new BaseReplayListener() {
            public void replayStopped() {
                refresh();
            }
        } );

        // Posting the first refresh to the display queue runs it after the part is fully created,
        // which is when the correct top layer is chosen.
        PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
            public void run() {
                refresh();
            }
        } );

        // Expand All and Collapse All go into the view's pull-down menu, not the toolbar.
        populateExpanders( getViewSite().getActionBars().getMenuManager() );

        MyRecordingsAutoOpener.startAutoOpener();

    }

    /**
     * Adds two plain actions whose run methods expand or collapse every node of _viewer; they must
     * run only after the viewer exists.
     */
    private void populateExpanders( IContributionManager menu ) {
        menu.add( new Action( TextFactory.getText( "Expand_All" ), WPImageCache.getInstance().getImageDescriptor( "tree_expand.gif" ) ) {
            public void run() {
                _viewer.expandAll();
            }
        } );
        menu.add( new Action( TextFactory.getText( "Collapse_All" ), WPImageCache.getInstance().getImageDescriptor( "tree_collapse.gif" ) ) {
            public void run() {
                _viewer.collapseAll();
            }
        } );
    }

    /**
     * Builds the flat, wrapping toolbar above the tree, with navigator actions, a separator, then
     * recording actions, all made by one factory bound to this view's live selection.
     */
    private ToolBar createNavigatorToolbar( Composite viewer_composite ) {
        ToolBarManager navi_toolbar = new ToolBarManager( SWT.FLAT | SWT.WRAP );

        SelectionAttachment selection = SelectionAttachment.attachedTo( this );
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment( selection );
        // MODE_FORCE_TEXT shows each toolbar button's text label alongside its image.
        factory.setMode( ActionContributionItem.MODE_FORCE_TEXT );

        NavigatorMenus.fillNavigatorToolbar( navi_toolbar, factory );
        navi_toolbar.add( new Separator() );
        NavigatorMenus.fillRecordingToolbar( navi_toolbar, factory );

        ToolBar toolbar = navi_toolbar.createControl( viewer_composite );
        // Creating the control first is required, because the font shrink works on the real
        // ToolBar widget.
        shrinkToolbarFontOnWindows( toolbar );
        return toolbar;
    }

    /**
     * Only on the win32 platform, lowers every font entry of the toolbar by two points and never
     * below seven; for example 9 becomes 7, 8 also becomes 7 through the floor, and 12 becomes 10.
     */
    private void shrinkToolbarFontOnWindows( final ToolBar toolbar ) {
        if( !"win32".equals( SWT.getPlatform() ) ) {
            // only needed on windows
            return;
        }

        FontData[] datas = toolbar.getFont().getFontData();
        for( FontData fd : datas ) {
            fd.setHeight( Math.max( 7, fd.getHeight() - 2 ) );
        }

        // The new Font is a native resource owned by this method, so the dispose listener below
        // frees it along with the toolbar.
        final Font smaller = new Font( toolbar.getDisplay(), datas );
        toolbar.setFont( smaller );

        toolbar.addDisposeListener( new DisposeListener() {
            public void widgetDisposed( DisposeEvent e ) {
                if( !smaller.isDisposed() ) {
                    smaller.dispose();
                }
            }
        } );
    }

    /**
     * Builds the white placeholder layer shown when no repository is open: a centred wrapped
     * message and a vertical toolbar offering a new repository or opening an existing one.
     */
    private Composite createNoOpenRepositoriesLayer() {
        _no_open_repositories = new Composite( _viewer_layer, SWT.NONE );
        _no_open_repositories.setBackground( ColorCache.WHITE );

        GridLayout grid = new GridLayout( 1, false );
        grid.marginTop = 25;
        grid.marginBottom = 25;
        grid.marginLeft = 0;
        grid.marginRight = 0;
        grid.verticalSpacing = 25;
        _no_open_repositories.setLayout( grid );

        Label text = new Label( _no_open_repositories, SWT.CENTER | SWT.WRAP );
        text.setLayoutData( new GridData( SWT.CENTER, SWT.BEGINNING, true, false ) );
        text.setText( TextFactory.getText( "Navigator2.no_open_repositories" ) );
        text.setBackground( ColorCache.WHITE );

        ToolBarManager toolbar = new ToolBarManager( SWT.FLAT | SWT.VERTICAL );

        NewRepositoryFileAction new_repo_action = new NewRepositoryFileAction( 32 );
        // Pads the action's text with four spaces on each side, which makes its button wider in
        // the vertical toolbar.
        new_repo_action.setText( "    " + new_repo_action.getText() + "    " );
        OpenRepositoryFileAction open_repo_action = new OpenRepositoryFileAction( 32 );
        // The open button carries a drop-down listing recently used repositories, built from the
        // recently-used list rather than the currently-used list read at start-up.
        open_repo_action.setMenuCreator( new MenuManagerMenuCreator( RecentlyUsedSupport.getRecentlyUsedInstance().createMenu() ) );

        ActionContributionItem new_repo = new ActionContributionItem( new_repo_action );
        ActionContributionItem open_repo = new ActionContributionItem( open_repo_action );

        new_repo.setMode( ActionContributionItem.MODE_FORCE_TEXT );
        open_repo.setMode( ActionContributionItem.MODE_FORCE_TEXT );

        toolbar.add( new_repo );
        toolbar.add( open_repo );

        // The toolbar control must exist before its layout data and background can be set on it.
        toolbar.createControl( _no_open_repositories );
        toolbar.getControl().setLayoutData( new GridData( SWT.CENTER, SWT.BEGINNING, true, false ) );
        toolbar.getControl().setBackground( ColorCache.WHITE );

        return _no_open_repositories;
    }

    /**
     * Connects the workbench's global edit commands to this view: undo and redo use the
     * navigator's own undo context, and copy, paste, delete, rename and properties go to actions
     * that follow the live selection.
     */
    private void createActionContributions() {
        SelectionAttachment selection = SelectionAttachment.attachedTo( this );

        IActionBars action_bars = getViewSite().getActionBars();
        UndoRedoActionGroup undo_actions = new UndoRedoActionGroup( getSite(), NavigatorUtils.getNavigatorViewUndoContext(), true );
        undo_actions.fillActionBars( action_bars );

        NavigatorCopyAction copy = new NavigatorCopyAction();
        NavigatorPasteAction paste = new NavigatorPasteAction();
        NavigatorDeleteAction delete = new NavigatorDeleteAction();
        NavigatorRenameAction rename = new NavigatorRenameAction();
        NavigatorPropertiesAction properties = new NavigatorPropertiesAction();

        // Attaching each action to the selection lets its enabled state track the tree selection;
        // these instances are different from the ones created per context menu.
        selection.attach( copy );
        selection.attach( paste );
        selection.attach( delete );
        selection.attach( rename );
        selection.attach( properties );

        action_bars.setGlobalActionHandler( ActionFactory.COPY.getId(), copy );
        action_bars.setGlobalActionHandler( ActionFactory.PASTE.getId(), paste );
        action_bars.setGlobalActionHandler( ActionFactory.DELETE.getId(), delete );
        action_bars.setGlobalActionHandler( ActionFactory.RENAME.getId(), rename );
        action_bars.setGlobalActionHandler( ActionFactory.PROPERTIES.getId(), properties );
    }

    /**
     * Lets the tree act as a drag source using only copy and the local selection transfer, so the
     * dragged data is the viewer's selection object itself.
     */
    private void setupDragSupport() {
        int operations = DND.DROP_COPY;
        Transfer[] transferTypes = new Transfer[] { LocalSelectionTransfer.getTransfer() };
        _viewer.addDragSupport( operations, transferTypes, new DragSourceListener() {
            public void dragStart( final DragSourceEvent event ) {
                IStructuredSelection selection = _viewer.getStructuredSelection();
                // An empty selection cancels the drag by setting doit to false.
                if( selection.isEmpty() ) {
                    event.doit = false;
                    return;
                }

                // Every selected element must be a NavigatorResource with an HTTP or browser
                // testcase; one repository or data set in a mixed selection cancels the whole
                // drag.
                for( Object obj : selection.toList() ) {
                    if( !(obj instanceof NavigatorResource) ) {
                        event.doit = false;
                        return;
                    }
                    NavigatorResource resource = (NavigatorResource) obj;
                    if( (resource.getTestcase() == null) && (resource.getBrowserTestcase() == null) ) {
                        // only testcases can be dragged
                        event.doit = false;
                        return;
                    }
                }

                // The selection is stored in the shared local transfer at drag start so
                // dragSetData can hand it to the drop target.
                LocalSelectionTransfer.getTransfer().setSelection( selection );
            }

            public void dragSetData( DragSourceEvent event ) {
                event.data = LocalSelectionTransfer.getTransfer().getSelection();
            }

            // Clears the shared transfer after the drop or cancel so the old selection is not kept
            // around.
            public void dragFinished( DragSourceEvent event ) {
                LocalSelectionTransfer.getTransfer().setSelection( null );
            }
        } );
    }

    /**
     * Returns a listener that fills the freshly emptied context menu each time it is about to
     * show.
     */
    private IMenuListener createMenuListener() {
        return new IMenuListener() {
            public void menuAboutToShow( IMenuManager manager ) {
                fillContextMenu( manager );
            }
        };
    }

    /**
     * Adds the open-related entries: a default open, one entry per editor kind that can open part
     * of the selection, portal actions for a single load test result, and open in the file system.
     */
    @SuppressWarnings("unchecked")
    private void populateShowInMenu( IMenuManager menu ) {
        // Passing null asks for the resources openable with their own default editor; the
        // resulting action opens each one with its defaultEditor.
        NavigatorSelection default_openables = getNavigatorSelection().getOpenableWith( null );
        SelectionAttachment selection = SelectionAttachment.fixedSelection( default_openables );
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment( selection );
        factory.setShouldHidePermanentlyDisabled( true );
        IContributionItem default_open_action = factory.wrap( new NavigatorEditAction( null ) );

        // The default entry is added first and may be taken out again below if it would duplicate
        // a specific editor entry.
        if( default_openables.size() > 0 ) {
            menu.add( default_open_action );
        }

        for( NavigatorResource.OpenWith open_with : NavigatorResource.OpenWith.values() ) {
            // REPORT_CONVENIENCE never gets its own menu entry here.
            if( open_with == NavigatorResource.OpenWith.REPORT_CONVENIENCE ) {
                continue;
            }
            NavigatorSelection openables = getNavigatorSelection().getOpenableWith( open_with );
            if( openables.size() > 0 ) {
                // The factory is reused, so its selection attachment is swapped before each wrap;
                // each wrapped action stays bound to the subset openable by that editor kind.
                selection = SelectionAttachment.fixedSelection( openables );
                factory.setSelectionAttachment( selection );
                menu.add( factory.wrap( new NavigatorEditAction( open_with ) ) );
                // If a specific editor kind covers exactly the same resources as the default, the
                // default entry is removed so only one open entry remains; for example, with two
                // testcases both defaulting to and openable by the same editor, just that editor's
                // entry stays.
                if( openables.equals( default_openables ) ) {
                    // avoid listing the same entry twice
                    menu.remove( default_open_action );
                }
            }
        }

        // Upload actions are offered only when exactly one load test result is selected, and the
        // report and view entries only once that result has been uploaded to the portal.
        if( getNavigatorSelection().getSelectedLoadtestResults().size() == 1 ) {
            menu.add( new Separator() );
            menu.add( new UploadTestResultsAction( getNavigatorSelection() ) );

            LoadtestResult result = getNavigatorSelection().getSelectedLoadtestResults().iterator().next();
            if( result.isUploadedToPortal() ) {
                menu.add( new UploadReportAction( getNavigatorSelection() ) );
                menu.add( new ViewOnPortalAction( getNavigatorSelection() ) );
            }
            menu.add( new Separator() );
        }

        // The file-system action is bound to the whole selection and hidden when it can never
        // apply.
        selection = SelectionAttachment.fixedSelection( getNavigatorSelection() );
        factory.setSelectionAttachment( selection );
        factory.setShouldHidePermanentlyDisabled( true );
        menu.add( factory.wrap( new OpenInFileSystemAction() ) );
    }

    /**
     * Builds the Import submenu from the given factory, so its actions share the factory's
     * selection and its hide-when-disabled setting.
     */
    private MenuManager createImportMenu( ActionContributionItemFactory factory ) {
        MenuManager menu = new MenuManager( TextFactory.getText( "Import" ), WPImageCache.getInstance().getImageDescriptor( "16x16/import.png" ),
                "com.peltanor.loadtester.importMenu" );
        menu.add( factory.wrap( new ImportDatasetAction() ) );
        menu.add( factory.wrap( new ImportServerMonitorLogsAction() ) );

        return menu;
    }

    /**
     * Builds the Export submenu with actions that are each given the current selection directly
     * rather than through the factory.
     */
    private MenuManager createExportMenu() {
        MenuManager menu = new MenuManager( TextFactory.getText( "Export" ), WPImageCache.getInstance().getImageDescriptor( "16x16/export.png" ),
                "com.peltanor.loadtester.exportMenu" );
        menu.add( new ExportDatasetAction( getNavigatorSelection() ) );
        menu.add( new ExportReportMetricsAction( getNavigatorSelection() ) );
        menu.add( new ServerMetricsExportAction( getNavigatorSelection() ) );
        menu.add( new ExportReportAction( getNavigatorSelection() ) );

        return menu;
    }

    /**
     * Rebuilds the full context menu on each showing from a snapshot of the selection taken at
     * that moment.
     */
    private void fillContextMenu( IMenuManager menu ) {
        SelectionAttachment selection = SelectionAttachment.fixedSelection( getNavigatorSelection() );
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment( selection );
        factory.setShouldHidePermanentlyDisabled( false );

        menu.add( NavigatorMenus.createNewMenu( factory ) );
        menu.add( new Separator() );
        menu.add( factory.wrap( new NavigatorRunTestsAction() ) );
        menu.add( factory.wrap( new StartLoadTestAction( 16 ) ) );
        menu.add( new Separator() );
        populateShowInMenu( menu );
        menu.add( new Separator() );

        // Repository file items and the recently used submenu sit together between separators.
        NavigatorMenus.createRepositoryFileMenuItems( menu, factory );
        menu.add( RecentlyUsedSupport.getRecentlyUsedInstance().createMenu() );
        menu.add( new Separator() );

        // Select and Properties appear only when at least one resource is selected.
        if( getNavigatorSelection().getResources().size() > 0 ) {
            menu.add( factory.wrap( new NavigatorSelectAction() ) );
        }
        menu.add( new Separator() );

        menu.add( factory.wrap( new NavigatorCopyAction() ) );
        menu.add( factory.wrap( new NavigatorPasteAction() ) );
        menu.add( factory.wrap( new NavigatorDeleteAction() ) );
        menu.add( new Separator() );
        menu.add( factory.wrap( new NavigatorRenameAction() ) );

        factory.setShouldHidePermanentlyDisabled( true );
        menu.add( new Separator() );
        // Testcase configuration appears as a submenu only when at least one HTTP testcase is
        // selected.
        if( getNavigatorSelection().getSelectedHttpTestcases().size() > 0 ) {
            ConfigureTestcaseOptions configure = new ConfigureTestcaseOptions();
            configure.setSelection( getNavigatorSelection() );
            menu.add( configure.asSubMenu() );
        }
        menu.add( new Separator() );

        // Cleanup, Import and Export appear only when at least one repository is selected.
        if( getNavigatorSelection().getSelectedRepositories().size() > 0 ) {
            menu.add( new CleanupRepositoryAction( _viewer.getTree().getShell(), getNavigatorSelection() ) );
        }

        menu.add( new Separator() );
        if( getNavigatorSelection().getSelectedRepositories().size() > 0 ) {
            menu.add( createImportMenu( factory ) );
            menu.add( createExportMenu() );
        }

        menu.add( new Separator() );
        // Named group where contributions registered through the site's context menu are inserted.
        menu.add( new GroupMarker( IWorkbenchActionConstants.MB_ADDITIONS ) );
        menu.add( new Separator() );

        if( getNavigatorSelection().getResources().size() > 0 ) {
            menu.add( factory.wrap( new NavigatorPropertiesAction() ) );
        }
    }

    /**
     * True while a refresh is queued on the display but not yet run; extra requests in that window
     * are dropped, so a burst of events costs one refresh.
     */
    private final AtomicBoolean _refresh_flag = new AtomicBoolean( false );

    /**
     * Can be called from any observer callback; it returns at once if the tree is gone and
     * otherwise queues at most one pending refresh on the tree's display.
     */
    private void refresh() {
        if( _viewer.getTree().isDisposed() ) {
            return;
        }

        // compareAndSet makes only the first caller schedule a run; later callers see the flag set
        // and return.
        if( _refresh_flag.compareAndSet( false, true ) ) {
            _viewer.getTree().getDisplay().asyncExec( new Runnable() {
                public void run() {
                    // The flag is cleared before the work starts, so a change reported during this
                    // run schedules one more refresh instead of being lost.
                    _refresh_flag.set( false );
                    if( _viewer.getTree().isDisposed() ) {
                        return;
                    }
                    // The first refresh makes newly added resources known to the viewer, which is
                    // needed before they can be expanded.
                    _viewer.refresh();

                    // Each queued resource is fully expanded (-1 means all levels) and removed
                    // from the queue through the iterator, so it is expanded once.
                    for( Iterator<NavigatorResource> i = _things_to_expand.iterator(); i.hasNext(); ) {
                        NavigatorResource nr = i.next();
                        _viewer.expandToLevel( nr, -1 );
                        i.remove();

                        // After expanding something inside a repository, that repository becomes
                        // the selection, but only if nothing is selected yet.
                        if( nr.getRepository() != null ) {
                            setSelectionIfEmpty( nr.getRepository() );
                        }
                    }
                    _viewer.refresh();

                    Control new_top_control;
                    // An empty repository list shows the placeholder and any open repository shows
                    // the tree layer.
                    if( RepositoryManager.getInstance().getRepositoryList().size() == 0 ) {
                        new_top_control = _no_open_repositories;
                    } else {
                        new_top_control = _some_open_repositories;
                    }

                    // The layer is swapped and laid out only when it actually changes, avoiding a
                    // relayout on every refresh.
                    if( (_stack.topControl != new_top_control) ) {
                        _stack.topControl = new_top_control;
                        _viewer_layer.layout();
                    }
                }
            } );
        }
    }

    /**
     * Single listener for list changes, repository item changes, repository open results and
     * external refresh requests; each callback ends in refresh, and add events also queue things
     * to expand.
     */
    private class RefreshObserver implements ListObserver, RepositoryListener, OpenRepositoryListener, RefreshManager.Refreshable {

        /**
         * Only Repository elements get this observer as a repository listener; other objects are
         * ignored.
         */
        private void registerWith( Object o ) {
            if( o instanceof Repository ) {
                Repository repository = (Repository) o;
                repository.addRepositoryListener( this );
            }
        }

        /**
         * Registers each newly added element by its index range, then queues the whole list for
         * expansion; for example start_index 2 and num_added 1 registers only list element 2.
         */
        public void elementsAdded( List list, int start_index, int num_added ) {
            for( int i = 0; i < num_added; i++ ) {
                registerWith( list.get( start_index + i ) );
            }
            addThingsToExpand( list );
            refresh();
        }

        @SuppressWarnings("unused")
        public void elementRemoved( List list, Object element, int index ) {
            refresh();
        }

        public void elementsRemoved( List list ) {
            refresh();
        }

        @SuppressWarnings("unused")
        public void elementsRemoved( List list, Collection c ) {
            refresh();
        }

        @SuppressWarnings("unused")
        public void elementsRetained( List list, Collection c ) {
            refresh();
        }

        @SuppressWarnings("unused")
        public void elementReplaced( List list, int index ) {
            refresh();
        }

        @SuppressWarnings("unused")
        public void error( List list, String s, int type ) {
            refresh();
        }

        /**
         * A new item in a repository is wrapped in its matching resource and expanded on the next
         * refresh.
         */
        public void itemAdded( Repository repo, Object item ) {
            addThingsToExpand( repo, item );
            refresh();
        }

        @SuppressWarnings("unused")
        public void itemRemoved( Repository repo, Object item ) {
            refresh();
        }

        /**
         * A newly opened repository is registered and queued for expansion, so its tree opens and
         * may become the selection.
         */
        public void repositoryOpened( Repository repository ) {
            registerWith( repository );
            addThingsToExpand( repository );
            refresh();
        }

        /**
         * A failed open still refreshes, so the layer choice reflects the current list.
         */
        @SuppressWarnings("unused")
        public void repositoryOpenFailed( String name, int reason ) {
            refresh();
        }

        /**
         * Called through RefreshManager, it goes through the same coalesced refresh.
         */
        public void refreshNow() {
            refresh();
        }

    }

    /**
     * Lazily creates one shared observer; adding and later removing listeners depends on getting
     * this same instance each time.
     */
    private RefreshObserver getRefreshObserver() {
        if( _refresh_observer == null ) {
            _refresh_observer = new RefreshObserver();
        }
        return _refresh_observer;
    }

    @Override
    public void setFocus() {
        _viewer.getControl().setFocus();
    }

    /**
     * Opens every selected resource with the given editor kind, or each resource's default editor
     * when open_with is null, and reports whether any opened; |= does not short-circuit, so all
     * are tried, and results false, true, false give true.
     */
    public static boolean open( NavigatorSelection selection, NavigatorResource.OpenWith open_with ) {
        boolean anything_opened = false;
        for( final NavigatorResource selected_element : selection.getResources() ) {
            anything_opened |= selected_element.open( (open_with == null) ? selected_element.defaultEditor() : open_with );
        }
        return anything_opened;
    }

    /**
     * With linking, shows the editor already open for a single selected resource; it brings that
     * editor to the top and re-fires that resource's own selection, and never opens a new editor.
     */
    public void raise( NavigatorSelection selection ) {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

        // Nothing happens for an empty or multiple selection, or when the resource has no open
        // editor.
        if( selection.getResources().size() == 1 ) {
            for( final NavigatorResource selected_element : selection.getResources() ) {
                IEditorPart editor = selected_element.findEditor( page );
                if( editor != null ) {
                    page.bringToTop( editor );
                    fireSelectionChangedEvent( selected_element.getSelection() );
                }
            }
        }
    }

    /**
     * On double-click or Enter, opens the selection; when nothing opens, for example on a
     * folder-like node, it toggles the expansion of the first selected element.
     */
    private IOpenListener createOpenListener() {
        return new IOpenListener() {
            public void open( OpenEvent event ) {
                TreeSelection selection = (TreeSelection) event.getSelection();
                boolean anything_opened = Navigator2.open( new NavigatorSelection( selection ), null );
                if( !anything_opened ) {
                    TreeSelection ts = (TreeSelection) _viewer.getSelection();
                    Object elem = ts.getFirstElement();
                    if( elem != null ) {
                        _viewer.setExpandedState( elem, !_viewer.getExpandedState( elem ) );
                    }
                }
            }
        };
    }

    /**
     * True while setViewerSelection is pushing a selection into the tree, so the tree's own
     * selection event is not echoed to listeners.
     */
    private boolean _internal_set_selection = false;

    /**
     * Forwards the user's tree selection to this view's listeners and, with linking on, raises the
     * matching editor.
     */
    private ISelectionChangedListener createTreeViewerSelectionChangedListener() {
        return new ISelectionChangedListener() {
            public void selectionChanged( SelectionChangedEvent event ) {
                // A programmatic change is ignored here because setSelection fires its own event
                // once.
                if( _internal_set_selection ) {
                    return;
                }

                fireSelectionChangedEvent( getNavigatorSelection() );

                if( SystemProperties.getInstance().getNavigatorLinked() ) {
                    raise( new NavigatorSelection( (TreeSelection) event.getSelection() ) );
                }
            }
        };
    }

    /**
     * Puts a selection into the tree only if it resolves to a NavigatorSelection; the guard flag
     * is reset in finally so an exception cannot leave tree events muted.
     */
    private void setViewerSelection( ISelection iSelection ) {
        iSelection = NavigatorSelection.resolveAsNavigatorSelection( iSelection );
        if( !(iSelection instanceof NavigatorSelection) ) {
            return;
        }

        try {
            _internal_set_selection = true;
            _viewer.setSelection( iSelection );
        } finally {
            _internal_set_selection = false;
        }
    }

    /**
     * Builds a fresh selection wrapper from the tree each call; before the viewer exists it
     * returns an empty selection instead of failing.
     */
    public NavigatorSelection getNavigatorSelection() {
        if( _viewer != null ) {
            return new NavigatorSelection( (TreeSelection) _viewer.getSelection() );
        } else {
            return new NavigatorSelection( new TreeSelection() );
        }
    }

    /**
     * True while listeners are being notified; a nested fire during that time returns without
     * notifying anyone.
     */
    private boolean _is_firing = false;
    private void fireSelectionChangedEvent( final ISelection selection ) {
        // prevents re-entrant event cycles
        if( _is_firing ) {
            return;
        }
        try {
            _is_firing = true;

            for( ISelectionChangedListener listener : _selection_listeners ) {
                // Each listener is called in its own try, so one failing listener is logged and
                // the rest are still notified.
                try {
                    listener.selectionChanged( new SelectionChangedEvent( this, selection ) );
                } catch( Exception e ) {
                    Debug.log.out( "Exception while firing a SelectionChangedEvent - ", e );
                }
            }
        } finally {
            _is_firing = false;
        }
    }

    /**
     * Null is ignored, and so is a selection equal to the current one after both have their duds
     * stripped; this stops a value that goes round the workbench from being fired twice.
     */
    public void setSelection( ISelection selection ) {
        if( selection == null ) {
            return;
        }
        if( selection instanceof NavigatorSelection ) {
            selection = ((NavigatorSelection) selection).stripDuds();
        }
        if( selection.equals( getNavigatorSelection().stripDuds() ) ) {
            return;
        }

        // Only navigator selections are put into the tree; other kinds skip the tree but are still
        // sent to listeners.
        if( selection instanceof NavigatorSelection ) {
            setViewerSelection( selection );
        }
        fireSelectionChangedEvent( selection );
    }

    public void removeSelectionChangedListener( ISelectionChangedListener listener ) {
        _selection_listeners.remove( listener );
    }

    /**
     * Returns a new snapshot on each call rather than a stored selection.
     */
    public ISelection getSelection() { return getNavigatorSelection(); }

    public void addSelectionChangedListener( ISelectionChangedListener listener ) {
        _selection_listeners.add( listener );
    }

    /**
     * Other parts' selections move the tree only when linking is on; setViewerSelection mutes the
     * tree's event, so nothing is sent back out.
     */
    public void selectionChanged( IWorkbenchPart part, ISelection selection ) {
        if( SystemProperties.getInstance().getNavigatorLinked() ) {
            selection = NavigatorSelection.resolveAsNavigatorSelection( selection );
            setViewerSelection( selection );
        }
    }

    /**
     * Queues resources for expansion on the next refresh, flattening collections and wrapping
     * repositories as RepositoryResource.
     */
    private void addThingsToExpand( Object o ) {
        if( o instanceof Collection ) {
            for( Object p : (Collection<?>)o ) {
                addThingsToExpand( p );
            }
            return;
        }
        if( o instanceof NavigatorResource ) {
            _things_to_expand.add( (NavigatorResource)o );
            return;
        }
        if( o instanceof Repository ) {
            addThingsToExpand( new RepositoryResource( (Repository)o ) );
            return;
        }
        // Anything that is not a collection, resource or repository, null included, raises
        // IllegalArgumentException.
        throw new IllegalArgumentException();
    }

    /**
     * Wraps a repository item in the resource type matching its class; an item of any other type
     * queues nothing.
     */
    private void addThingsToExpand( Repository repo, Object o ) {
        if( o instanceof HTTPTestCase ) {
            addThingsToExpand( new TestcaseResource( repo, (HTTPTestCase)o ) );
        }
        if( o instanceof SteppedTestcase ) {
            addThingsToExpand( new BrowserTestcaseResource( repo, (SteppedTestcase)o ) );
        }
        if( o instanceof DataSet ) {
            addThingsToExpand( new DataSetResource( repo, (DataSet)o ) );
        }
        if( o instanceof LoadProfile ) {
            addThingsToExpand( new LoadProfileResource( repo, (LoadProfile)o ) );
        }
        if( o instanceof LoadtestResult ) {
            addThingsToExpand( new LoadtestResultResource( repo, (LoadtestResult)o ) );
        }
    }

    /**
     * Goes through setSelection, so listeners hear about the auto-selected repository.
     */
    private void setSelectionIfEmpty( Repository repo ) {
        if( getSelection().isEmpty() ) {
            setSelection( new NavigatorSelection( Collections.singleton( new RepositoryResource( repo ) ) ) );
        }
    }

    /**
     * Stays null until createPartControl runs, which getNavigatorSelection checks for.
     */
    private TreeViewer _viewer = null;
    private RefreshObserver _refresh_observer = null;
    /**
     * Listeners registered through addSelectionChangedListener; as a set, adding the same listener
     * twice keeps one entry.
     */
    private final Set<ISelectionChangedListener> _selection_listeners = new HashSet<ISelectionChangedListener>();
    /**
     * Filled by observer callbacks and drained by the queued refresh after each expansion.
     */
    private final Set<NavigatorResource> _things_to_expand = new HashSet<NavigatorResource>();

    /**
     * Stack over _viewer_layer whose top control is either _no_open_repositories or
     * _some_open_repositories.
     */
    private StackLayout _stack;
    private Composite _no_open_repositories;
    private Composite _some_open_repositories;
    private Composite _viewer_layer;
    /**
     * View identifier string for this view.
     */
    public static String ID = "com.dalvinia.plugin.wpicore.navigator.NavigatorView";

}
