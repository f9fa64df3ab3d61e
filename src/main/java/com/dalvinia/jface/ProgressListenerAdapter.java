/*
 * Maps the ProgressListener interface onto an Eclipse progress monitor. Each completed step
 * reports one unit of work, and a cancel request on the monitor surfaces as
 * CancelledOperationException when the caller checks for it.
 */
package com.dalvinia.jface;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ProgressListener;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProgressListenerAdapter
    implements ProgressListener
{
    public ProgressListenerAdapter( IProgressMonitor monitor )
    {
        Assert.isNotNull( monitor );

        _monitor = monitor;
    }

    @Override
	public void checkForCancellation() throws CancelledOperationException
    {
        if ( _monitor.isCanceled() )
        {
            throw new CancelledOperationException();
        }
    }

    @Override
	public void stepCompleted()
    {
        _monitor.worked( 1 );
    }

    private final IProgressMonitor  _monitor;
}
