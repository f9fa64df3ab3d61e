package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.plugin.wpicore.prefs.HelperControls;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.trainer.playback.fields.asm2.DynamicallyNamedField;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.Section;

/**
 * This page allows user to specify which dynamically named fields exist
 * and what fields depend on those fields.
 *
 */
public class DynamicallyNamedFieldsPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage
{
	public static final String ID = "com.dalvinia.plugin.wpicore.prefs.asm.DynamicallyNamedFieldsPreferencesPage";

	public DynamicallyNamedFieldsPreferencesPage()
	{
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// Changes are saved only through performOk.
		noDefaultAndApplyButton();
	}

	private ColumnData createColumnData(String key)
	{
		// Each column is 50 average characters wide.
		int size = convertWidthInCharsToPixels(50);
		return new ColumnData(TextFactory.getText("DynamicallyNamedFieldsPrefs."+key+"_column_title"), false, size, true, true,
			false, 16384, true, size);		
	}
	
	@Override
	protected Control createContents(Composite prefs_parent)
	{
		SashForm parent = new SashForm(prefs_parent, SWT.VERTICAL | SWT.SMOOTH);
		// _elements must exist before IdentityEditorList is built, since that list is created over
		// its key set.
		_elements = DynamicallyNamedField.createIdentityToDependantView(getDynamicFieldsConfigurationFile());
		// Set up view of identity names
		IdentityEditorList iel = new IdentityEditorList();
		createSectionFor(iel, parent, "identifier");
		
		// Set up editable view of current identity's dependants.
		DependantEditorList dependants = new DependantEditorList();
		
		final Composite dependant_area = new Composite(parent, SWT.NONE);
		final StackLayout list_masker = new StackLayout();
		dependant_area.setLayout(list_masker);
		
		final Label no_selection = new Label(dependant_area, SWT.WRAP | SWT.CENTER);
		no_selection.setText(TextFactory.getText("DynamicallyNamedFieldsPrefs.dependants_no_selection"));
		// The label covers the dependants list until exactly one identity is selected.
		list_masker.topControl = no_selection;
		
		final Section dependant_section = createSectionFor(dependants, dependant_area, "dependants");
		
		iel._table_manager.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener()
		{
			
			public void selectionChanged(SelectionChangedEvent event)
			{
				StructuredSelection selection = (StructuredSelection)event.getSelection();
				Set s = null;
				// An empty or multiple selection empties the dependants list rather than leaving a
				// stale set on show.
				if (selection.size() == 1)
				{
					s = _elements.get(selection.getFirstElement());
				}
				boolean enable_list = (s!=null);
				if (!enable_list)
				{
					s=Collections.EMPTY_SET;
				}
				dependants.setItems(s);
				Control ctrl;
				if (enable_list)
				{
					ctrl = dependant_section;
				}
				else
				{
					ctrl = no_selection;
				}
				// Layout runs only when the top control changes; StackLayout shows a new top
				// control only after layout().
				if (ctrl!=list_masker.topControl)
				{
					list_masker.topControl = ctrl;
					dependant_area.layout();
				}
			}
		});
				
		_workbench.getHelpSystem().setHelp(parent, "com.dalvinia.analyzer.help.asm_dynamic_names");
		
		return parent;
	}
	
	private Section createSectionFor(EditableList elements, Composite parent, String text_key)
	{
		return HelperControls.createSectionFor(elements, createColumnData(text_key),
			parent, null,
			"DynamicallyNamedFieldsPrefs."+text_key,
			Section.SHORT_TITLE_BAR | Section.EXPANDED);
	}

	public void init(IWorkbench workbench)
	{
		_workbench = workbench;
	}
	
	IWorkbench _workbench;
	
	/**
	 * Set this object to invalid if there is a dependant/identity name that
	 * is not a proper field designator.
	 */
	void validate()
	{
		String err_message = null;
		// Stops at the first invalid dependant, so the error message names only that one.
		for(Map.Entry<String, Set<String>> me: _elements.entrySet())
		{
			for (String dependant: me.getValue())
			{
				try
				{
					// Constructing the field is the validity check; any RuntimeException marks the
					// dependant invalid.
					new DynamicallyNamedField(dependant, me.getKey());
				}
				catch (RuntimeException re)
				{
					err_message = TextFactory.getText("DynamicallyNamedFieldsPrefs.error_invalid_dependant", new Object[]{dependant});
					break;
				}
			}
			if (err_message != null)
			{
				break;
			}
		}
		setValid(err_message==null);
		setErrorMessage(err_message);				
	}
	
	/**
	 * Mapping between named field and the fields that rely on it.
	 */
	Map<String, Set<String>> _elements;
	
	/**
	 * Returns the file that configures the fields to be treated as named fields.
	 * It is in the same directory as the detector rules.
	 * 
	 * @return The dynamic field file
	 */
	private PreferenceFile getDynamicFieldsConfigurationFile()
	{
		return (new FieldAssignmentDetectorContext()).getPreferenceFile("DynamicFieldNames.txt");
	}
	
	@Override
	public boolean performOk()
	{
		try
		{
			// The file is written before super.performOk and runASM. If the write fails, returning
			// false keeps the page open.
			DynamicallyNamedField.saveIdentityDependantView(_elements, getDynamicFieldsConfigurationFile());
		}
		catch (IOException ie)
		{
			Debug.log.out("DynamicallyNamedFieldsPreferencesPage - error saving dynamic field names configuration", ie);
			ErrorDialog.openError(getShell(), null, null, 
				new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0,
						TextFactory.getText("DynamicallyNamedFieldsPrefs.error_saving"), ie));
			return false;
		}
		
		if (!super.performOk())
		{
			return false;
		}
		
		// This clears this page's dirty mark in the family.
		if (!ASMPreferencePageFamily.getInstance().runASM(this))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Subclass of EditableList which allows user to specify a set of names to be
	 * treated as dynamically named fields.
	 *
	 */
	class IdentityEditorList extends EditableList
	{
		IdentityEditorList()
		{
			super(_elements.keySet());
		}

		@Override
		public void textModified(Object item, int rowIndex, int columnIndex, String newText)
		{
			// The old key's dependants are carried over to the new name.
			Set<String>oldset = _elements.remove(item);  // remove from model
			
			// When blank fields are not kept, an empty name deletes the identity together with its
			// dependants.
			if (!_keep_blank_fields && newText.length()<=0)
			{
				_table_manager.removeItem(item);
			}
			else
			{
				// The item value has been modified (or is a new item), so delete any obstructing
				// items from the table
				if (_elements.containsKey(newText))
				{
					// delete the colliding item  (this will leave the original item alone)
					_table_manager.removeItem(newText);
				}
				_table_manager.replaceItem(item, newText);
				
				// now fix up the underlying storage to include the old set.
				if (oldset == null)
				{
					// A new row has no earlier entry, so it starts with an empty sorted set.
					oldset = new TreeSet<String>();
				}
				// This overwrites any colliding entry. For example, renaming a to b when b exists
				// leaves b with a's dependants and drops b's own.
				_elements.put(newText, oldset);
			}
		}
		
		@Override
		public void removeSelection()
		{
			super.removeSelection();
			// IdentityEditorList is not an ASMEditableList, so removals mark the page dirty here.
			ASMPreferencePageFamily.getInstance().setDirty(DynamicallyNamedFieldsPreferencesPage.this);
		}

	}
	
	class DependantEditorList extends ASMEditableList
	{
		DependantEditorList()
		{
			super(Collections.EMPTY_SET, DynamicallyNamedFieldsPreferencesPage.this);
		}

		
		@Override
		public void dataChanged()
		{
			super.dataChanged();
			// Revalidating after each edit keeps the page's valid flag and error message in step
			// with the model.
			validate();
		}
		
		@Override
		public Image getImage(Object item, int columnIndex)
		{
			try
			{
				// A placeholder identity lets the constructor check only the dependant's form;
				// entries it rejects get the error icon.
				new DynamicallyNamedField(item.toString(), "foo");
			}
			catch (RuntimeException re)
			{
				return _workbench.getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
			}
			
			return super.getImage(item, columnIndex);
		}
		
	}
}
