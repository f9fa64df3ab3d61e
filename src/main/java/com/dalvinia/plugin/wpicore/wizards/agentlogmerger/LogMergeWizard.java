/*
 * Two-page wizard: an intro text page, then a LogSelectionPage that is filled the first time it is
 * shown with the merge operations from the merger's SourceSet. Finish runs a cancellable operation
 * on a forked thread with progress: it merges each checked log, then deletes, for each agent
 * configuration, the files queued in _logs_to_remove by the page's discard button. A failure or
 * cancel is shown as the page's error message and keeps the wizard open.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.NotBoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;

public class LogMergeWizard extends WpiWizard
{
	public LogMergeWizard(AgentLogMerger merger)
	{
		super();
		this._log_merger = merger;
		this.setNeedsProgressMonitor(true);
	}
	
	private PlainTextWizardPage _intro_page;
	LogSelectionPage _selection_page;
	
	@Override
	public void addPages()
	{
		_intro_page = new PlainTextWizardPage("LogMerger.intro",null);
		_intro_page.configureText("LogMergeWizard.intro", null, null, null, null);
		addPage(_intro_page);
		_selection_page = new LogSelectionPage();
		// It starts incomplete, so Finish stays disabled until pageChanged has loaded the sources.
		_selection_page.setPageComplete(false);
		addPage(_selection_page);
	}
	
	@Override
	public void setContainer(IWizardContainer con) 
	{
		super.setContainer(con);
		// Without a page-change provider the listener is never added, so the selection page gets
		// no sources and stays incomplete.
		if( con instanceof IPageChangeProvider )
		{
			((IPageChangeProvider)con).addPageChangedListener(new IPageChangedListener()
			{
				@Override
				public void pageChanged(PageChangedEvent evt)
				{
					if( evt.getSelectedPage() != _selection_page ) return;
					_selection_page.setSources( _log_merger._sources.getAvailableMergeOperations() );
					_selection_page.setPageComplete(true);
					// The listener removes itself after the first visit, so moving back and
					// forward again does not reload the sources and reset the user's checks.
					evt.getPageChangeProvider().removePageChangedListener(this);
				}
			});
		}
	}


	@Override
	public boolean performFinish()
	{
		WizardPage currentpage = (WizardPage)getContainer().getCurrentPage();
		currentpage.setMessage(TextFactory.getText("LogMergeWizard.in_progress"), IMessageProvider.INFORMATION);
		String error_message = null;
		try
		{
			final Collection<MergableLog> logs_to_merge = _selection_page.getLogsToMerge();
			// fork=true runs the work off the UI thread, and cancelable=true lets the user
			// interrupt it.
			getContainer().run(true, true, new IRunnableWithProgress()
			{
                private int getWorkToDo()
                {
                    int downloads = 0;

                    for (MergableLog log : logs_to_merge)
                    {
                        downloads += log._sources.size();
                    }

                    downloads += _logs_to_remove.size();

                    // One unit of work is shown as indeterminate progress; for example, a single
                    // log with one source and nothing queued for discard gives 1, which becomes
                    // UNKNOWN.
                    if (downloads == 1)
                    {
                        downloads = IProgressMonitor.UNKNOWN;
                    }

                    return downloads;
                }
                                
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					monitor.beginTask(TextFactory.getText("LogMergeWizard.task_name"), getWorkToDo());
					try
					{
						mergeLogs(monitor);
						discardLogs(monitor);
						monitor.done();
					} catch (IOException ie) {
						throw new InvocationTargetException(ie);
					}
					catch (NotBoundException nbe)
					{
						throw new InvocationTargetException(nbe);
					}
				}
				
				private void mergeLogs(IProgressMonitor monitor)throws IOException, NotBoundException
				{
					for( MergableLog log : logs_to_merge )
					{
						log.merge(monitor);
					}
				}
				
				private void discardLogs(IProgressMonitor monitor)throws IOException, NotBoundException
				{
					// Each entry is removed after its host's files are deleted, so if a later host
					// fails, another Finish deletes only for the hosts still left.
					Iterator<Map.Entry<RemoteAgentServerMonitorConfiguration,Set<IFilePath>>> it = _logs_to_remove.entrySet().iterator();
					while( it.hasNext() )
					{
						Map.Entry<RemoteAgentServerMonitorConfiguration, Set<IFilePath>> me = it.next();
						RemoteAgentServerMonitorConfiguration config = me.getKey();
						monitor.subTask(config.getHost());
						config.getApplicationControl().deleteFiles(me.getValue());
						it.remove();
						monitor.worked(1);
					}
				}
			});
		} catch (InvocationTargetException ite)
		{
			Debug.log.out("LogMergeWizard - error merging selected logs from agents", ite);
			// The dialog text comes from the wrapped cause, such as the IOException or
			// NotBoundException thrown during merge or delete.
			error_message = TextFactory.getText("LogMergeWizard.failed", new Object[] { ite.getCause().getLocalizedMessage() });
		} catch (InterruptedException ie)
		{
			error_message = TextFactory.getText("LogMergeWizard.cancelled");
		}
		// A null message clears any earlier error; any message makes performFinish return false so
		// the wizard stays open.
		currentpage.setErrorMessage(error_message);
		if( error_message == null ) return true;
		return false;
	}
 
	final AgentLogMerger _log_merger;
	/**
	 * Synchronized because the discard button writes to it on the UI thread while the forked
	 * runnable reads and removes entries on a worker thread.
	 */
	final Map<RemoteAgentServerMonitorConfiguration,Set<IFilePath>> _logs_to_remove = Collections.synchronizedMap(new HashMap<RemoteAgentServerMonitorConfiguration, Set<IFilePath>>());


}
