/*
 * Tracks, in one shared instance, which preference pages hold unsaved edits. setDirty adds a page
 * and runASM removes it, reporting success. isDirty first drops pages whose control is absent or
 * disposed, then reports whether any remain.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class ASMPreferencePageFamily
{
	public void setDirty(IWorkbenchPreferencePage page)
	{
		// The set holds each page once, so repeated calls for the same page add nothing.
		_is_dirty.add(page);
	}
	
	public boolean isDirty()
	{
		// remove any non-visible pages from the list
		for (Iterator<IWorkbenchPreferencePage> i=_is_dirty.iterator(); i.hasNext(); )
		{
			IWorkbenchPreferencePage page = i.next();
			// A page with no control, or a disposed one, no longer counts as dirty.
			if (  page.getControl()==null
				|| page.getControl().isDisposed())
			{
				i.remove();
			}
		}
		return !_is_dirty.isEmpty();
	}
	
	private Set<IWorkbenchPreferencePage> _is_dirty = new HashSet<IWorkbenchPreferencePage>();
	
	public static ASMPreferencePageFamily getInstance()
	{
		return INSTANCE;
	}
	
	private static final ASMPreferencePageFamily INSTANCE = new ASMPreferencePageFamily();

	public boolean runASM(IWorkbenchPreferencePage for_whom)
	{
		_is_dirty.remove(for_whom);
		
		return true;  // everything worked
	}
	
}
