/*
 * Manages which columns the testcase editor's URL viewer shows. Each registered column gets a
 * checkbox action whose initial state comes from a per-editor override map, or else from the
 * plugin preference store, where the registration's guess is the default. Toggling an action
 * applies the state to the viewer and writes the shared preference. initialize must run before
 * registerColumn, which adds columns through the stacked viewer. Overrides must be restored before
 * registration to affect the initial states. createColumnSelections lists the up/down size action,
 * the column actions in registration order, and a reset item.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;
import com.dalvinia.swt.PropertyColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;

class ColumnPreferenceHandler
{
    /**
     * The plugin-wide store is used, so a preference written from one editor also becomes the
     * default seen by other editors.
     */
    static final IPreferenceStore PREFERRED_COLUMN_VISIBILITY_PREFERENCES = 
            WpiCore.getDefault().getPreferenceStore();

    class ColumnVisibilityChangeAction 
            extends Action
    {
        ColumnVisibilityChangeAction(PropertyColumn<?> config, UrlViewerFactory specific_viewer)
        {
            super( config._heading, IAction.AS_CHECK_BOX );
            _config = config;
            _specific_viewer = specific_viewer;
        }
        
        String getColumnId() 
        {
            return _config.getPropertyId(); 
        }
        
        String getPreferenceId() 
        { 
            // For example, a column with property id "Status" uses the key
            // "TestcaseEditor2.Column.Status".
            return "TestcaseEditor2.Column." + getColumnId(); //$NON-NLS-1$ 
        }
        
        void applySettingToViewer(boolean visible)
        {
            // A column registered against a specific viewer factory is toggled there; otherwise
            // the stacked viewer set by initialize is used.
            if( _specific_viewer != null )
                _specific_viewer.setColumnVisible( _config, visible );
            else
                _url_viewer.setColumnVisible( _config, visible );
        }
        
        @Override
        public void run() 
        {
            // For a checkbox action JFace flips the checked state before run, so this is already
            // the new visibility.
            boolean visible = this.isChecked();
            applySettingToViewer(visible);
            // Only the shared preference is written here; getVisibilitySelections later compares
            // checked states against it, so no override is needed for this change.
            PREFERRED_COLUMN_VISIBILITY_PREFERENCES.setValue(
                    getPreferenceId(), 
                    visible);
        } 
        
        private final PropertyColumn<?> _config;
        private final UrlViewerFactory _specific_viewer;
    }
    
    public void initialize( TestcaseEditorPane pane )
    {
        _url_viewer = pane.getSelectableViewer();
        // The size action follows this pane's editor and is disposed together with the handler.
        _up_down_size_action.setEditor(pane.getEditor());
    }
    
    public void dispose()
    {
        _url_viewer = null;
        _up_down_size_action.dispose();
    }
    
    public void registerColumn(final PropertyColumn<?> config, final UrlViewerFactory specific_viewer, boolean visibilityguess)
    {        
        final ColumnVisibilityChangeAction action = 
                new ColumnVisibilityChangeAction(config, specific_viewer);
        // The guess is registered as the preference default, so both a never-set preference and a
        // reset fall back to it.
        PREFERRED_COLUMN_VISIBILITY_PREFERENCES.setDefault( 
                action.getPreferenceId(), visibilityguess );
        Boolean storedvisibility = _stored_column_visibility.get(action.getColumnId());
        // A stored per-editor value wins over the preference: a stored false with a preference of
        // true starts the column hidden.
        boolean isvisible = storedvisibility != null ? storedvisibility
                : PREFERRED_COLUMN_VISIBILITY_PREFERENCES.getBoolean( action.getPreferenceId() );
        action.setChecked( isvisible );
        if( specific_viewer != null ) {
            specific_viewer.addColumn(config, isvisible);
            _url_viewer.synchronizeActionWithViewer(action, specific_viewer);
        } else
            _url_viewer.addColumn(config, isvisible);
        // Registration order is the order of the actions in the Columns menu.
        _column_visibility_actions.add(action);        
    }
    
    private final ShowUpDownSizesAction _up_down_size_action = new ShowUpDownSizesAction();
    private final List<ColumnVisibilityChangeAction> _column_visibility_actions = 
            new ArrayList<ColumnVisibilityChangeAction>();

    public MenuManager createColumnSelections()
    {
        MenuManager mm = new MenuManager(TextFactory.getText("Columns")); //$NON-NLS-1$
        mm.add( _up_down_size_action );
        mm.add(new Separator());
        for( IAction action : _column_visibility_actions )
            mm.add( action );
        mm.add(new Separator());
        mm.add(new Action(TextFactory.getText("ColumnPreferenceHandler.reset_columns")) { //$NON-NLS-1$
            @Override
            public void run()
            {
                resetColumnsToDefaults();
            }
        });
        return mm;
    }

    public IAction getVisibilityAction(String column_id)
    {
        for( ColumnVisibilityChangeAction action : _column_visibility_actions )
            if( column_id.equals( action.getColumnId() ))
                return action;
        // Returns null for an id that was never registered.
        return null;  // Normal: not recognized.
    }
    
    void resetColumnsToDefaults()
    {
        // Reset drops all per-editor overrides and returns every column's shared preference to its
        // registered default, then applies that default to the checkbox and the viewer.
        if( ! _stored_column_visibility.isEmpty() )
            _stored_column_visibility.clear();
        for( ColumnVisibilityChangeAction act : _column_visibility_actions ) {
            String prefid = act.getPreferenceId();
            PREFERRED_COLUMN_VISIBILITY_PREFERENCES.setToDefault(prefid);
            boolean visible = PREFERRED_COLUMN_VISIBILITY_PREFERENCES.getBoolean(prefid);
            act.setChecked( visible );
            act.applySettingToViewer( visible );
        }
    }

    /**
     * Starts from the stored overrides and adds each column whose checked state differs from its
     * preference. For example, preference true and unchecked gives id=false. Stored entries for
     * columns that now match are dropped.
     */
    public Map<String, Boolean> getVisibilitySelections()
    {
        Map<String, Boolean> selections = new LinkedHashMap<String, Boolean>(_stored_column_visibility);
        for( ColumnVisibilityChangeAction action : _column_visibility_actions ) {
            boolean checked = action.isChecked();
            if( checked != PREFERRED_COLUMN_VISIBILITY_PREFERENCES.getBoolean(action.getPreferenceId()) )
                selections.put( action.getColumnId(), checked );
            else
                selections.remove( action.getColumnId() );
        }
        return selections;
    }

    public void restoreVisibilitySelections(Map<String, Boolean> values)
    {
        // The map is kept as given and is read only by later registerColumn and
        // getVisibilitySelections calls. Actions already registered keep their current state.
        _stored_column_visibility = values;
    }
    
    /**
     * Set by initialize and cleared by dispose; registerColumn and applySettingToViewer use it, so
     * they must run between those calls.
     */
    StackedSelectableUrlViewer _url_viewer;
    private Map<String, Boolean> _stored_column_visibility = 
            Collections.emptyMap();
}
