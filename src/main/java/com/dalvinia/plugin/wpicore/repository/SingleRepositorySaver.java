/*
 * Runs one repository save as a progress-reporting operation. run opens a task of unknown length
 * named after the save destination. It then hands the shell provider and the save operation to
 * CoreRepoSaveManager.saveAndCatchSerious and closes the monitor. A DetailedError returned from
 * that call becomes an InvocationTargetException carrying the error's description.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.DetailedError;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;

/**
 * Saves a single repository.
 * Throws an <code>InvocationTargetException</code> if the save failed.
 */
public class SingleRepositorySaver implements IRunnableWithProgress
{	
	private final RepositorySaveOperation _repo_save_op;
	private final IShellProvider _sheller;
	
	public SingleRepositorySaver ( final WptRepository repo, final IShellProvider sheller )
	{
		// Builds the save operation from the repository with its other three arguments left null,
		// then delegates so the null checks in the main constructor also apply here.
		this ( RepositorySaveOperation.createSaveOperation (repo, null, null, null ), sheller );
	}
	
	public SingleRepositorySaver ( RepositorySaveOperation rso, final IShellProvider sheller ) 
	{
		super ();
		Assert.isNotNull ( rso );
		_repo_save_op = rso;
		Assert.isNotNull ( sheller );
		_sheller = sheller;
	}			
	
	@Override
	public void run ( final IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException
	{
		monitor.beginTask (
			TextFactory.getText("SingleRepositorySaver.task",new Object[] { _repo_save_op.getDestination() }),
			IProgressMonitor.UNKNOWN );
		// A null result means the save succeeded and nothing is thrown; the monitor is closed
		// before any exception is raised.
		DetailedError de = CoreRepoSaveManager.saveAndCatchSerious ( _sheller, _repo_save_op );
		monitor.done();
		if ( de != null ) throw new InvocationTargetException ( null, de.getDescription() );
	}
}
