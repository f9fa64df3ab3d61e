/*
 * Wraps an IStorage as an editor input that reports it does not exist, has no persistable form and
 * shows the missing-image icon. Its name comes from the storage, and its tooltip is supplied by
 * the caller.
 */
package com.dalvinia.plugin.wpicore.resource;

import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Adapter to make a read-only IStorage act as an IStorageEditorInput.
 */
public class StorageInputAdapter implements IStorageEditorInput
{
	private final IStorage _storage;
	private final String _tool_tip;
	
	public StorageInputAdapter ( final IStorage storage, final String tooltip )
	{
		_storage = storage;
		_tool_tip = tooltip;
	}

	@Override
	public boolean exists() { return false; }

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		return ImageDescriptor.getMissingImageDescriptor();
	}

	@Override
	public String getName() { return _storage.getName(); }

	@Override
	public IPersistableElement getPersistable() { return null; }

	@Override
	public String getToolTipText() { return _tool_tip; }

	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter ( final Class adapter )
	{
		if ( adapter.isInstance ( this )) return this;
		// Code that asks this input for an IStorage adapter gets the wrapped storage directly.
		if ( adapter == IStorage.class ) return getStorage();
		return null;
	}

	@Override
	public boolean equals ( final Object obj )
	{
		// Equality needs the exact same class and equal wrapped storages, and ignores the tooltip;
		// hashCode combines the same two parts.
		if (( obj == null ) || ( getClass() != obj.getClass() )) return false;
		return _storage.equals (((StorageInputAdapter) obj )._storage );
	}
	
	@Override
	public int hashCode() { return getClass().hashCode() ^ _storage.hashCode(); }

	@Override
	public IStorage getStorage() { return _storage; }
}
