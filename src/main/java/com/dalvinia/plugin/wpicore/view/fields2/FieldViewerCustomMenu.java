package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

/**
 * Implementation of the custom menu
 */
public class FieldViewerCustomMenu extends XViewerCustomMenu
{
	public FieldViewerCustomMenu(FieldViewerContext settings)
	{
		_settings = settings;
	}

	
	@Override
	protected void setupMenuForTable() 
	{
		MenuManager mm = xViewer.getMenuManager();
	    mm.add(new GroupMarker("XVIEWER MENU GROUP PRE"));
	    
	    // Whether these two items appear depends on the settings at the time the menu is built.
	    if( _settings.isShowEditMenu() )
	    	mm.add(_edit_action);
	    
	    if( _settings.isShowInEditorMenuEnabled() )
	    	mm.add(_show_in_editor_action);
	    
	    mm.add(new Separator());
	    
	    mm.add(_ignore_action);
	    
	    mm.add(new Separator());
	    
	    mm.add(_copy_action);
	    mm.add(_copy_all_action);
	    
	    mm.add(new Separator());
	    
	    mm.add(tableProperties);
	    
	    mm.add(new Separator());
	    
	    mm.add(filterByColumn);
	    mm.add(clearAllFilters);
	    mm.add(clearAllSorting);
	    
	    mm.add(new GroupMarker("XVIEWER MENU GROUP POST"));
	    
	    // Dynamically update the "Add/Remove to Ignored Fields" text based on
	    // current selection
	    mm.addMenuListener(new IMenuListener()
	    {
	        @Override
	        public void menuAboutToShow(IMenuManager manager)
	        {
	            // Runs each time the menu opens, so the label follows both the current selection
	            // and the current contents of the ignore file.
	            updateIgnoreAction();
	        }
	    });
	}
	
	
	@Override
	protected void setupActions()
	{
		// The superclass creates the inherited actions that setupMenuForTable adds, such as
		// tableProperties and filterByColumn.
		super.setupActions();
		
		_edit_action = new Action(TextFactory.getText("Edit..."))
		{
			public void run()
			{
				((FieldViewer)xViewer).editSelection(xViewer.getSelection());
			}
		};
		
		
		_show_in_editor_action = new Action(TextFactory.getText("Show_In_Editor"))
	    {
			public void run()
			{
				((FieldViewer)xViewer).showSelectionInEditor(xViewer.getSelection());
			}
	    };
		
	    
	    _copy_action = new Action(TextFactory.getText("Copy+hotkey"))
		{
			public void run()
			{
				((FieldViewer)xViewer).copySelectedToClipboard();
			}
		};
		    
		    
		_copy_all_action = new Action(TextFactory.getText("Copy_X", new Object[]{"All Fields"}))
		{
			public void run()
			{
				((FieldViewer)xViewer).copyAllToClipboard();
			}
		};

		// Add to / Remove from "Ignored Fields"
		_ignore_action = new Action("Add to Ignored Fields")
		{
			public void run()
			{
				toggleIgnoredFields();
			}
		};
	}
	
	/**
	 * Updates the ignore action text and enabled state based on current selection
	 */
	private void updateIgnoreAction()
	{
		IStructuredSelection selection = (IStructuredSelection)xViewer.getSelection();

		if( selection.isEmpty() )
		{
			_ignore_action.setEnabled(false);
			_ignore_action.setText("Add to Ignored Fields");
			return;
		}

		// Get the first selected field element
		Object first = selection.getFirstElement();
		// Only the first element decides the label, which matches toggleIgnoredFields taking its
		// direction from the first named field.
		if( !(first instanceof FieldElement) )
		{
			_ignore_action.setEnabled(false);
			return;
		}

		String field_name = ((FieldElement)first).getColumnText("name");
		if( (field_name == null) || field_name.isEmpty() )
		{
			_ignore_action.setEnabled(false);
			return;
		}

		// Enable the action
		_ignore_action.setEnabled(true);

		// Check if this field name is already in the ignored set
		Set<String> ignored_names = loadIgnoredFieldNames();

		if( ignored_names.contains(field_name) )
			_ignore_action.setText("Remove from Ignored Fields");
		else
			_ignore_action.setText("Add to Ignored Fields");
	}

	/**
	 * Adds or removes the selected field name from the ignored_field_names.txt file
	 */
	private void toggleIgnoredFields()
	{
		IStructuredSelection selection = (IStructuredSelection)xViewer.getSelection();
		if( selection.isEmpty() )
			return;

		// Get all selected field names
		List<String> selected_names = new ArrayList<>();
		for( Object item : selection.toList() )
		{
			if( item instanceof FieldElement )
			{
				String field_name = ((FieldElement)item).getColumnText("name");
				// Fields without a name are skipped. If none remain, nothing is loaded or saved.
				if( (field_name != null) && !field_name.isEmpty() )
					selected_names.add(field_name);
			}
		}

		if( selected_names.isEmpty() )
			return;

		try
		{
			// Load the current ignored field names
			// -------------------------------------------------------------
			
			FieldAssignmentDetectorContext context = new FieldAssignmentDetectorContext();
			// The set is reread here, not reused from the menu update, and the whole set is
			// written back afterward. Every selected name goes the same way as the first one: if
			// that name is not yet ignored, all are added, even those already present.
			Set<String> ignored_names = context.getIgnoredFieldNames();

			// Determine whether we are adding (if the first selected item is NOT in the set) 
			// or removing (if already present).
			boolean add_elements = !ignored_names.contains(selected_names.get(0));

			// Update the set: add or remove all selected names
			// -------------------------------------------------------------
			
			if( add_elements )
				ignored_names.addAll(selected_names);
			else
				ignored_names.removeAll(selected_names);

			// Save back to disk
			context.saveIgnoreSet(context.getPreferenceFile("ignored_field_names.txt"), ignored_names);
		}
		catch(Exception e)
		{
			// Failures are only logged, so the menu action shows the user no error.
			Debug.log.out("Error modifying ignored field names", e);
		}
	}

	/**
	 * Loads the current set of ignored field names from the ignore file
	 */
	private Set<String> loadIgnoredFieldNames()
	{
		try
		{
			FieldAssignmentDetectorContext context = new FieldAssignmentDetectorContext();
			return context.getIgnoredFieldNames();
		}
		catch(Exception e)
		{
			// Any load failure is treated as an empty set, so the label then reads "Add to Ignored
			// Fields".
			return Collections.emptySet();
		}
	}

	
	// Fields
	// ---------------------------------------------------------------------

	private Action _edit_action;
	private Action _show_in_editor_action;
	private Action _copy_action;
	private Action _copy_all_action;
	/**
	 * updateIgnoreAction rewrites this label and enabled state each time before the menu is shown.
	 */
	private Action _ignore_action;
	
	// Reference to the settings so we can detect which menu
	// items should be shown
	private FieldViewerContext _settings;
}
