/*
 * An editable list that, after its parent handles each data change, marks the preference page it
 * was built for as dirty in the shared ASMPreferencePageFamily instance.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.dalvinia.swt.helpers.EditableList;

import java.util.Set;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class ASMEditableList extends EditableList
{

	public ASMEditableList(Set items, IWorkbenchPreferencePage for_whom)
	{
		super(items);
		_for_whom = for_whom;
	}

	@Override
	public void dataChanged()
	{
		super.dataChanged();
		ASMPreferencePageFamily.getInstance().setDirty(_for_whom);		
	}

	private IWorkbenchPreferencePage _for_whom;
	
}
