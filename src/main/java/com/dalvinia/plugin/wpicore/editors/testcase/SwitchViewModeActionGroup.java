package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.jface.PlaceholderAction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.FlatUrlViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.swt.WPImageCache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

/**
 * Groups the actions used to switch the view mode, represented as radio button
 * actions.  Since these actions do not have their own handlers,
 * they are matched up to whatever viewer is currently selected, supporting additional
 * view modes as needed.
 * <p>Because of the interaction of the viewers and actions, the viewer group operates
 * slightly differently from other groups.  The actions are retargeted via the {@link #setHandlers(IAction[])} 
 * method, which maps them to the handlers for the platform, or {@link #setHandlerGroup(SwitchViewModeActionGroup)}
 * to have a viewer sets its own handler, making it easy to map from control or viewer to the relevant action.</p>
 */
class SwitchViewModeActionGroup extends ActionGroup
{
	/**
	 * Constructor
	 */
	public SwitchViewModeActionGroup()
	{
		// The order and length here matter: setHandlerGroup pairs actions by index, so every group
		// must be built by this constructor.
		_actions = new PlaceholderAction [] {
				createViewerAction( "RecordedOrder", TestcaseEditorPane.LABEL_STEPPED_ORDER, "tree_abbreviated.gif" ),
				createViewerAction( "Explore", TestcaseEditorPane.LABEL_URL_EDITOR, "16x16/folder.png" ),
				createViewerAction( FlatUrlViewerFactory.DEFAULT_VIEWER_ID, TestcaseEditorPane.LABEL_FLAT_VIEWER, "tree_flat.gif" )
		};
	}
	
	/**
	 * Creates a single viewer action, initialized with the correct image
	 * and id, to drive a viewer of the matching factory id.
	 * 
	 * @param viewerid the id for the viewer
	 * @param label display label
	 * @param image file name for the image
	 * 
	 * @return an initialized action
	 */
	private static PlaceholderAction createViewerAction( String viewerid, String label, String image )
	{
		// Radio style, so the view modes show as a mutually exclusive set.
		PlaceholderAction action = new PlaceholderAction( label, IAction.AS_RADIO_BUTTON );
		action.setImageDescriptor( WPImageCache.getInstance().getImageDescriptor( image ) );
		// The id is derived from the viewer id; setHandlers and getAction match on this derived
		// id, not the raw viewer id.
		action.setId( StackedSelectableUrlViewer.toActionId( viewerid ) );
		
		return action;
	}
	
	/**
	 * Maps actions to the actions of the given element
	 * 
	 * @param handlers action to use as handlers (must have same size as actions array)
	 */
	public void setHandlerGroup( SwitchViewModeActionGroup handlers )
	{
		for( int counter = 0; counter < _actions.length; counter++ ) {
			IAction handler = null;
			// A null group clears every handler.
			if ( handlers != null ) {
				// Index pairing assumes the other group has at least as many actions.
				handler = handlers._actions[ counter ];
			}
			_actions[ counter ].setHandler( handler );
		}
	}
	
	/**
	 * Maps this action list to set of handlers based on the action id. Null is
	 * acceptable for any actions not being handled.
	 * Used by {@link TestcaseEditor2} which gets all actions from the platform based on
	 * ids but still needs to have them mapped to this action list.
	 * 
	 * @param actions actions matching ids from this group
	 */
	public void setHandlers( IAction [] actions )
	{
		Map<String, IAction> handler_map = createActionMap( actions );
		for( PlaceholderAction action : _actions ) {
			// Actions with no matching id get a null handler, which clears any handler set
			// earlier.
			action.setHandler( handler_map.get( action.getId() ) );
		}
	}
	
	/**
	 * Finds an action in the group with the given id
	 * 
	 * @param id id passed to action constructor
	 * 
	 * @return action with that id, or null if not found
	 */
	public IAction getAction( String id )
	{
		for( PlaceholderAction action : _actions ) {
			// The id must be non-null, since equals is called on it.
			if ( id.equals( action.getId() ) ) return action;
		}
		return null;
	}

	@Override
	public void fillActionBars( IActionBars actionBars )
	{
		// Only added to the toolbar when the extended toolbar is in use
		if ( SystemProperties.getInstance().shouldUseExtendedToolbar() ) {
			IToolBarManager toolbar = actionBars.getToolBarManager();
			for( PlaceholderAction action : _actions ) {
				toolbar.add( action );
			}
		}
	}

	@Override
	public void dispose()
	{
		// Placeholder actions are disposed before the base group.
		for( PlaceholderAction action : _actions ) {
			action.dispose();
		}
		super.dispose();
	}

	/**
	 * Converts actions into a map from their action id to that action.  Skips actions
	 * with null ids, as they cannot be mapped.
	 * 
	 * @param actions array of actions to convert into a map
	 * 
	 * @return map by id for the given actions
	 */
	public static Map<String, IAction> createActionMap( IAction [] actions )
	{
		Map<String, IAction> handler_map = new HashMap<String, IAction>();
		for( IAction handler : actions ) {
			String id = handler.getId();
			// Actions with null ids are left out rather than stored under a null key.
			if ( id == null ) continue;
			
			// With duplicate ids, the later action replaces the earlier one.
			handler_map.put( id, handler );
		}
		return handler_map;
	}
	
	/** actions that are switched between to change view */
	private final PlaceholderAction [] _actions;
}
