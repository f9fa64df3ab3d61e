package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ShowInViewAction;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryElementEditor;
import com.dalvinia.plugin.wpicore.editors.actions.Actions;
import com.dalvinia.plugin.wpicore.editors.actions.EditorUndoSupport;
import com.dalvinia.plugin.wpicore.editors.actions.IEditorActionSupport;
import com.dalvinia.plugin.wpicore.selections.RetargetablePostSelectionProvider;
import com.dalvinia.plugin.wpicore.selections.RetargetableSelectionProvider;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.workbench.operation.ActiveLoadTestModificationProhibiter;
import com.dalvinia.plugin.wpicore.workbench.operation.ActiveReplayTestcaseModificationProhibiter;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Needed for the raw Class parameter of getAdapter.
 */
@SuppressWarnings("rawtypes") 
public class TestcaseEditor2 extends BaseRepositoryElementEditor implements IPersistableEditor
{
	public void init( IEditorSite site, IEditorInput input ) throws PartInitException
	{
		// Only test case editor inputs are supported
		if ( !( input instanceof TestcaseEditorInput ) ) {
			// Other input types are rejected before any site, input or provider state is set.
			throw new PartInitException( "Wrong Input Type: " + Utils.lookupClass( input ) );
		}

		TestcaseEditorInput tcinput = (TestcaseEditorInput) input;
		setSite( site );
		setInput( input );
		setPartName( tcinput.getTestcaseName() );
		setEditorActionSupport( createActionSupport() );
		
		IWorkbench workbench = site.getWorkbenchWindow().getWorkbench();
		// Both prohibiters are initialized with the workbench on every editor init.
		ActiveReplayTestcaseModificationProhibiter.init( workbench ); 
		ActiveLoadTestModificationProhibiter.init( workbench );
		// The site gets a retargetable provider now; createControl points it at the pane's
		// provider once the pane exists.
		site.setSelectionProvider( _site_selection_provider );
	}

	public void restoreState( IMemento memento )
	{
        _preference_manager.restore( memento );
	}

    public void saveState( IMemento memento )
    {
        _preference_manager.save( memento );
    }

	@Override
	protected Control createControl( Composite parent, Repository repo )
	{
		TestcaseEditorInput input = (TestcaseEditorInput) getEditorInput();
		HTTPTestCase testcase = repo.getTestCase( input.getTestcaseName() );
		if ( testcase == null ) {
			// When the test case is missing, only a message is shown. No pane, handlers, context
			// or search action is created, so the methods below must tolerate nulls.
			return setNoDataMessage( TextFactory.getText( 
					"TestcaseEditor2.message.not_found", 
					new Object[] { input.getTestcaseName(), repo.getFilePath() } ) );
		}
		
		initElementAssociation( repo, testcase );
		TestcaseEditorData tcdata = new TestcaseEditorData( testcase, repo );
		PrettyTestcaseSelectionBorder border = null;
		// With the border, the pane is built inside the border's composite, and the border's
		// control becomes the editor's control.
		if ( ! DEBUG_NO_PRETTY_BORDER ) {
			border = new PrettyTestcaseSelectionBorder( parent, SelectionAttachment.attachedTo( this ), true );
			parent = border.getComposite();
		}
		_editor_pane = new TestcaseEditorPane( this, parent, tcdata );
		IEditorSite site = getEditorSite();
		
		// Register all the handlers into this editor window
		_editor_pane.registerHandlers( site.getService( IHandlerService.class ) );
		// The activation is kept so dispose can deactivate exactly this context.
		_context_activation = site.getService( IContextService.class ).activateContext( EDITOR_COMMAND_CONTEXT_ID );
		
		// View-mode actions are matched by id to the selection actions of the pane's selectable
		// viewer.
		_switch_view_mode_group.setHandlers( _editor_pane.getSelectableViewer().getSelectionActions() );
		_viewer_selection_provider.setSelectionProvider( _editor_pane.getUrlViewer().getPostSelectionProvider() );
		_site_selection_provider.setSelectionProvider( _editor_pane.getSelectionProvider() );
		
	    // Search action, also used as the handler for the global Find action
        _search_action = ShowInViewAction.showSearchViewAction( this );
        _search_action.setText( TextFactory.getText( "Search" ) );
        // The Find ids are copied so the action binds to the global Find command.
        Actions.copyIdsToAction( ActionFactory.FIND, _search_action );
		
		_editor_pane.createContextMenu( site );
        return ( border != null ) ? border.getControl() : _editor_pane.getControl();
	}

	@Override
	public void setFocus()
	{
		super.setFocus();
		// Focus can arrive when no pane was created, because the test case was not found.
		if ( _editor_pane != null ) {
			_editor_pane.handleReceiveFocus();
		}
	}
	
	public TestcaseEditorPane getEditingPane()
	{
		return _editor_pane;
	}

    @Override
    public Object getAdapter( Class adapter )
    {
        if ( _editor_pane != null ) {
            if ( adapter == UrlViewer.class ) {
                return _editor_pane.getUrlViewer();
            }
        }
        return super.getAdapter( adapter );
    }

	@Override
	public void dispose()
	{
		// The shared manager is only released if this editor acquired it through
		// getResourceManager.
		if ( _resource_manager != null ) {
			releaseResourceManager( this );
			_resource_manager = null;
		}
		if ( _search_action != null ) {
			_search_action.dispose();
			_search_action = null;
		}
		if ( _context_activation != null ) {
			_context_activation.getContextService().deactivateContext( _context_activation );
			_context_activation = null;
		}
		_preference_manager.dispose();
		// The pane is cleared so later calls to setFocus, getAdapter or packColumns do nothing.
		_editor_pane = null;
		_switch_view_mode_group.dispose();
		super.dispose();
	}

	@Override
	protected String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.testcase_editor";
	}
	
	SwitchViewModeActionGroup getSwitchViewModeActions()
	{
		return _switch_view_mode_group;
	}
	
	private IEditorActionSupport createActionSupport()
	{
		return new EditorUndoSupport( getOperationHelper() ) {
			@Override
            public void fillActionBars( IActionBars actions )
            {
                super.fillActionBars( actions );
                if ( _search_action != null ) {
                    actions.setGlobalActionHandler( ActionFactory.FIND.getId(), _search_action );
                }
            }
		};
	}
	
    EditorPreferencesManager getPreferenceManager()
    {
        return _preference_manager;
    }
	
	ResourceManager getResourceManager()
	{
		if ( _resource_manager == null ) {
			// The editor registers on the first call only; later calls return the cached manager
			// without registering again.
			_resource_manager = acquireResourceManager( this );
		}
		
		return _resource_manager;
	}
	
	IAction getSearchAction()
    {
        return _search_action;
    }
	
	IPostSelectionProvider getViewerSelectionProvider()
    {
        return _viewer_selection_provider;
    }

	/**
	 * Resizes the columns of the currently selected view to their ideal widths
	 */
	public void packColumns()
    {
        if ( _editor_pane != null ) {
            _editor_pane.packColumns();
        }
    }

    private final RetargetableSelectionProvider<ISelectionProvider> _site_selection_provider = new RetargetableSelectionProvider<ISelectionProvider>();
    private final RetargetablePostSelectionProvider<IPostSelectionProvider> _viewer_selection_provider = new RetargetablePostSelectionProvider<IPostSelectionProvider>();
	private final SwitchViewModeActionGroup _switch_view_mode_group = new SwitchViewModeActionGroup();
	/** Manages preferences stored for and initialized from this editor */
	private final EditorPreferencesManager _preference_manager = new EditorPreferencesManager();

	private TestcaseEditorPane _editor_pane;
	/** shared resource manager for all instances of this editor */
	private ResourceManager _resource_manager;
    /** search action for this editor */
    private ShowInViewAction _search_action;
	/** active context during display, disposed when the editor is disposed */
	private IContextActivation _context_activation;
	/** shared resource manager for all the editors */
	private static ResourceManager SHARED_RESOURCE_MANAGER = null;
	/** editors using the shared manager */
	private static final Collection<TestcaseEditor2> EDITORS_WITH_RESOURCES = new LinkedList<TestcaseEditor2>();
	
	/**
	 * Registers a reference to an editor that uses a shared resource manager,
	 * and if needed, initializes the manager for the first editor.
	 * 
	 * @param editor registering for a resource manager
	 * 
	 * @return a shared resource manager
	 */
	private static ResourceManager acquireResourceManager( TestcaseEditor2 editor )
	{
		EDITORS_WITH_RESOURCES.add( editor );
		if ( SHARED_RESOURCE_MANAGER == null ) {
			// The manager is layered over the JFace global resources, so disposing it frees only
			// what was allocated through it.
			SHARED_RESOURCE_MANAGER = new LocalResourceManager( JFaceResources.getResources() );
		}
		return SHARED_RESOURCE_MANAGER;
	}

	/**
	 * Releases an editor that may have been holding a resource manager and disposes
	 * the manager when the last editor closes
	 * 
	 * @param editor done with the shared resource manager
	 */
	private static void releaseResourceManager( TestcaseEditor2 editor )
	{
		// An editor that never acquired the manager returns here and cannot dispose it for others.
		if ( !EDITORS_WITH_RESOURCES.remove( editor ) ) return;
				
		// If we were the last one to release the resources, destroy the manager and free
		// up related system resources
		if ( EDITORS_WITH_RESOURCES.isEmpty() && SHARED_RESOURCE_MANAGER != null ) {
			SHARED_RESOURCE_MANAGER.dispose();
			SHARED_RESOURCE_MANAGER = null;
		}
	}

	/** private context used by editor */
	private static final String EDITOR_COMMAND_CONTEXT_ID = "com.dalvinia.plugin.wpicore.editors.testcase.context";
	/** when set, the editor is created without the selection border */
	public static boolean DEBUG_NO_PRETTY_BORDER = false;
	
	public static final String ID = "com.dalvinia.plugin.wpicore.editor.WPEditor";
}
