package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Encapsulates all of the stuff used to cohesively keep track of our available
 * log sources per-configuration.
 */
class SourceSet
{
	/**
	 * Returns a readily-consumable (if copying out) set of outstanding 
	 * test-identifiers for which we are awaiting results and are accepting 
	 * logs for.  Useful for clients to be able to determine whether this is 
	 * still something to wait for.
	 * 
	 * @return
	 * 	A copy of all of the current test-ids sources that are currently
	 * 	available in this monitor.
	 */
	public Set<UUID> getOutstandingTestIds()
	{
		// A synchronizedSet must be locked by hand while iterating, or a concurrent add can break
		// the iteration.
		synchronized (_sources)
		{
			// The copy lets callers work without holding the lock. Several sources sharing a test
			// id collapse to one entry.
			Set<UUID> ids = new HashSet<UUID>(_sources.size());
			for (AgentLogFileSource source : _sources)
			{
				ids.add(source._description.getTestId());
			}
		
			return ids;
		}
	}
	
	/**
	 * Returns a readily-consumable set of sources that are mergable without 
	 * first waiting for them.  Implies a checked copy from the otherwise
	 * synchronized {@link #_sources}.
	 */
	public Collection<MergableLog> getAvailableMergeOperations()
	{
		// This unlocked check is only a shortcut. A source added right after it is picked up on
		// the next call.
		if (_sources.isEmpty())
		{
			return Collections.emptySet();
		}
		
		// Sources are grouped by test id, giving one MergableLog per test with all agents that
		// reported it.
		Map<UUID,MergableLog> results = new HashMap<UUID, MergableLog>();
		synchronized(_sources)
		{
			for (AgentLogFileSource alfs : _sources)
			{
				MergableLog log = results.get(alfs._description._test_id);
				if (log == null)
				{
					log = new MergableLog(this);
					results.put(alfs._description._test_id, log);
				}
				
				log._sources.add(alfs);
			}
		}
		
		// The repository list is copied before iterating, so repositories added or removed
		// meanwhile do not disturb the loop.
		for (Repository repo : 
			new ArrayList<Repository>(RepositoryManager.getInstance()
			.getRepositoryList()))
		{
			for (LoadtestResult testresult : repo.getTestResultList())
			{
				// Results attach only to tests that already have sources. A test found in two
				// repositories gets two selections.
				MergableLog log = results.get(testresult.getTestId());
				if (log != null)
				{
					log._results.add(new ResultsSelection(
						testresult, repo, null));
				}
			}
		}
		
		// Tests with no matching result are still returned, with isMergable() false, so the user
		// can see them.
		return results.values();
	}
	
	/**
	 * Adds an entire set of found log locations to this merger (keeping track
	 * of which are new or not).
	 * 
	 * @param sources
	 * 	The agent-sources defining all of the sources discovered.
	 * @return
	 * 	Whether or not the call resulted in new content added to this merger.
	 */
	public boolean found(Collection<AgentLogFileSource> sources)
	{
		// True only if at least one source was not already present, as decided by
		// AgentLogFileSource equality.
		return _sources.addAll(sources);
	}
	
	/**
	 * Removes any and all sources detected for the given configuration.
	 */
	public void removeAllSources(RemoteAgentServerMonitorConfiguration config)
	{
		// The lock is held across iteration and removal.
		synchronized (_sources)
		{
			for (Iterator<AgentLogFileSource> it = _sources.iterator(); 
				it.hasNext();)
			{
				if (it.next()._configuration.equals(config))
				{
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Announces the log sources that have already been processed and should
	 * be ignored from now on.
	 */
	public void ignore(Collection<AgentLogFileSource> processed)
	{
		_sources.removeAll(processed);
	}
	
	/**
	 * @see #ignore(Collection)
	 */
	public void ignore(AgentLogFileSource processed)
	{
		_sources.remove(processed);
	}
	
	/**
	 * Synchronized set of log sources that we have yet to complete.
	 */
	private final Set<AgentLogFileSource> _sources = 
		Collections.synchronizedSet(new HashSet<AgentLogFileSource>());
}
