/*
 * Starts a low-priority daemon thread for each enabled remote agent configuration to retrieve its
 * logs; those threads report back through processDiscoveredLogs, which records the logs in the
 * shared SourceSet. A merge wizard opens on the UI thread when that set's found call returns true,
 * or when a repository added to or replaced in the repository list holds a result whose test id is
 * still outstanding. The AtomicBoolean lets at most one wizard be scheduled or showing at a time.
 * The constructor is private, so initialize must be called to create and register the listener.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

public class AgentLogMerger implements ServerMonitorConfigurationListener, ListObserver
{

	private AgentLogMerger()
	{
		
	}
	
	public static void initialize()
	{
		AgentLogMerger merger = new AgentLogMerger();
		ServerMonitorConfigurationManager.INSTANCE.addListener(merger);
        RepositoryManager.getInstance().getRepositoryList().addObserver(merger);
	}
	
	private void openWizard()
	{
		// compareAndSet lets only one caller through while the flag is false, so calls from
		// retriever threads and list events cannot queue a second dialog.
		if ( _wizard_open.compareAndSet(false, true) )
		{
	        // Callers can be background threads, so the dialog is built and opened on the display
	        // thread.
	        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
	        {
				@Override
				public void run()
				{
					try 
					{
						LogMergeWizard wizard = new LogMergeWizard(AgentLogMerger.this);											
		                WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		                dialog.open();
					}
					finally
					{
						// WizardDialog.open blocks until the dialog closes, so the flag stays set
						// while it is showing; clearing it in finally lets later wizards open even
						// if building the dialog throws.
						_wizard_open.set(false);
					} 
				}
	        });
		}
	}
	
	void processDiscoveredLogs(RemoteAgentServerMonitorConfiguration config, Collection<LogFileDescription> logs)
	{
		// An empty batch returns without touching _sources and cannot open the wizard.
		if( logs.isEmpty() ) return;
		Collection<AgentLogFileSource> found = new ArrayList<>(logs.size());
		for( LogFileDescription description : logs )
		{
			found.add( new AgentLogFileSource(config, description) );
		}
		
		if( _sources.found(found) )
		{
			openWizard();
		}
	}
	
	private void openWizardIfReferenceFound(Collection<Repository> repos)
	{
		// Cheap exit while a wizard is pending or open, since openWizard would skip anyway.
		if( _wizard_open.get() ) return;
		
		Set<UUID> outstanding = _sources.getOutstandingTestIds();
		if (outstanding.isEmpty()) return;

		// The label lets the first matching result leave both loops, so one scan asks for at most
		// one wizard.
		outerloop:
		for( Repository repo : repos )
		{
			for (LoadtestResult result : repo.getTestResultList() )
			{
				if( outstanding.contains( result.getTestId() ) )
				{
					openWizard();
					break outerloop;
				}
			}
		}
	}
	
	@Override
	public void elementsAdded(@SuppressWarnings("rawtypes") List list, int start_index, int num_added)
	{
        // Only the newly added repositories are scanned; for example, start 3 with 2 added covers
        // indices 3 and 4.
        openWizardIfReferenceFound( list.subList(start_index, start_index + num_added) );
	}

	@Override
	public void elementRemoved(@SuppressWarnings("rawtypes") List list, Object element, int index) 
	{
	}
	
    @Override
    @SuppressWarnings("rawtypes")
    public void elementsRemoved(List list)
    {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void elementsRemoved(List list, Collection c)
    {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void elementsRetained(List list, Collection c)
    {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void elementReplaced(List list, int index)
    {
        openWizardIfReferenceFound( list.subList(index, index + 1) );
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void error(List list, String s, int type)
    {
    }

	@Override
	public void configurationAdded(ServerMonitorConfiguration config)
	{
	}

	@Override
	public void configurationStateChanged(ServerMonitorConfiguration config)
	{
		// A retriever starts only for an enabled remote agent configuration, and each such state
		// change starts a new thread.
		if (config == null) return;
		if (config.isEnabled())
		{
	    	if (config instanceof RemoteAgentServerMonitorConfiguration)
	    	{
                RemoteAgentServerMonitorConfiguration agent_config = (RemoteAgentServerMonitorConfiguration)config;
	            Thread logpoller = new Thread(CoreThreadUtils.getWpiCoreThreadGroup(), new RemoteAgentLogRetriever(agent_config,this), "Log file retriever for " + config.getHost());
	            logpoller.setDaemon(true);
	            // One step above the minimum, so log polling yields to normal work.
	            logpoller.setPriority(Thread.MIN_PRIORITY + 1);
	            logpoller.start();
	        }
		}
	}

	@Override
	public void configurationRemoved(ServerMonitorConfiguration config)
	{
	}

	final AtomicBoolean _wizard_open = new AtomicBoolean(false);
	final SourceSet _sources = new SourceSet();
}
