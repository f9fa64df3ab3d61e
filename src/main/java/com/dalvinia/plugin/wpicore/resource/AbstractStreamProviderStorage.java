/*
 * Gives read-only IStorage behaviour to storages whose bytes come from an InputStreamProvider. On
 * each getContents call the subclass is asked for its provider, a fresh stream is opened from it,
 * and I/O failures are turned into CoreException. The name is fixed at construction, and no
 * workspace path is reported.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.webperfcenter.io.InputStreamProvider;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Superclass for providing storages that use
 * stream providers to produce their data.
 * <p>
 * The subclass need only implement 
 * {@link #getStreamProvider()}.
 */
public abstract class AbstractStreamProviderStorage implements IStorage
{
	private final String _name;
	
	public AbstractStreamProviderStorage ( final String name )
	{
		Assert.isNotNull ( name, "name" );
		_name = name;
	}

	protected abstract InputStreamProvider getStreamProvider() throws CoreException, IOException;
	
	@Override
	public InputStream getContents() throws CoreException 
	{
		try 
		{
			return getStreamProvider().getInputStream();
		}
		catch (IOException ioe)
		{
			// Only IOException is wrapped here, as an ERROR status carrying the exception's
			// message; a CoreException thrown by getStreamProvider passes through unchanged.
			throw new CoreException ( createErrorStatus(ioe));
		}
	}

	protected static IStatus createErrorStatus ( Exception ex )
	{
		return new Status(IStatus.ERROR,"com.dalvinia.wpicore",
			ex.getLocalizedMessage(),ex);
	}
	
	@Override
	public IPath getFullPath()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public boolean isReadOnly() 
	{
		return true;
	}
	
	@Override
	public Object getAdapter ( final Class adapter )
	{
		// Answers with this object when it already implements the requested type, otherwise null.
		return adapter.isInstance ( this ) ? this : null;
	}
}
