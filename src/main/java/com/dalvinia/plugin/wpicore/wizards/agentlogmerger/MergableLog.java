package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A class encapsulating a log-file currently available for merging.
 */
public class MergableLog
{
	/**
	 * The results (representing repositories and load-test results) that this
	 * log can be merged with.
	 */
	public final Collection<ResultsSelection> _results;
	
	/**
	 * The agents available with logs to dump.
	 */
	public final Set<AgentLogFileSource> _sources;
	
	/**
	 * Our parent set of sources to communicate with.
	 */
	private final SourceSet _parent;
	
	/**
	 * Both collections start empty. SourceSet.getAvailableMergeOperations fills _sources first and
	 * then adds any _results whose test id matches.
	 */
	MergableLog(SourceSet ss)
	{
		_parent = ss;
		_results = new ArrayList<ResultsSelection>(2);
		_sources = new HashSet<AgentLogFileSource>();
	}
	
	/**
	 * Obtains a name for us.
	 */
	public String getName()
	{
		// The first result's name wins. A log with no results is named after its first source's
		// test.
		if (!_results.isEmpty())
		{
			ResultsSelection rs = _results.iterator().next();
			return rs.getResult().getName();
		}
		else
		{
			// At least one source is expected here, since next() on an empty set throws
			// NoSuchElementException.
			AgentLogFileSource source = _sources.iterator().next();
			return source._description.getTestName();
		}
	}
	
	/**
	 * Determines whether or not this log can be merged based on the presence of
	 * our results.
	 */
	public boolean isMergable()
	{
		return !_results.isEmpty();
	}
	
	/**
	 * Performs ALL of the merging that we are capable of.
	 */
	public void merge(IProgressMonitor monitor) 
		throws IOException, RemoteException, NotBoundException
	{
		// Merging without a target result is rejected, so a log is never downloaded and deleted
		// with nowhere to go.
		if (!isMergable())
		{
			throw new UnsupportedOperationException();
		}
		
		for (Iterator<AgentLogFileSource> it = _sources.iterator(); 
			it.hasNext(); )
		{
			AgentLogFileSource source = it.next();
			
			monitor.subTask(source._configuration.getHost());
			IAgentApplication app = source._configuration.getApplicationControl();
			SerializableFile download = app.downloadFile(
				source._description.getRemoteFileLocation());
			try
			{
				// The same downloaded file is parsed once into every selected result, so one agent
				// log feeds each matching repository.
				for (ResultsSelection rs : _results)
				{
					AgentLogParser parser = new AgentLogParser(
						download.getFile(), rs.getResult());
					parser.parse();
				}
					
				// The remote file is deleted only after every parse succeeded. An IOException
				// skips this, leaving the log on the agent.
				app.deleteFiles(Collections.singleton(
					source._description.getRemoteFileLocation()));
				
				// One unit of work per source.
				monitor.worked(1);
			}
			catch (IOException ex)
			{
				/*
				 * Exceptions without a message get wrapped in a readable one.
				 */
				if (ex.getLocalizedMessage() != null)
				{
					throw ex;
				}
				
				// Only message-less IOExceptions are wrapped, with the exception's simple class
				// name as the message argument. The original stays attached as the cause.
				IOException rethrow = new IOException(TextFactory.getText(
					"MergableLog.err_file_read", 
					new Object[]{ex.getClass().getSimpleName()}));
				
				rethrow.initCause(ex);
				throw rethrow;
			}
			finally
			{
				// The local temporary copy is removed whether parsing succeeded or failed.
				download.cleanupTemporaryFiles();
			}
			
			/*
			 * Remove the source and announce the ignore to the parent
			 */
			it.remove();
			// This is reached only after success. A failed source stays here and in the parent so
			// it can be offered again.
			_parent.ignore(source);
		}
		
	}
	
	/*
	 * Returns a list of agents joined together with some formatting.
	 */
	private String getAgents()
	{
		List<String> agents = new ArrayList<String>(_sources.size());
		for (AgentLogFileSource source : _sources)
		{
			agents.add(source._configuration.getHost());
		}
		return StringUtils.formatForHumans(agents);
	}
	
	/*
	 * Returns a list of repositories along with some formatting
	 */
	private String getRepos()
	{
		List<String> repos = new ArrayList<String>(_results.size());
		for (ResultsSelection rs : _results)
		{
			repos.add(rs.getRepository().getFilePath());
		}
		
		return StringUtils.formatForHumans(repos);
	}
	
	/**
	 * Returns a set of MetricSet names that do not have logs to fulfill their
	 * names.  Empty if all logs fulfilled or there are no results for this 
	 * merge.
	 */
	private Set<String> getRemainingAgents()
	{
		// A TreeSet keeps the names sorted and collapses duplicates coming from several results.
		Set<String> agents = new TreeSet<String>();
		for (ResultsSelection results : _results)
		{
			for (ServerMetricDefinition def : results.getResult().getDefinition()
				.getServerDefinition().getServerMetricDefinitions())
			{
				// Only definitions still awaiting a merge can be reported as missing.
				if (!def.hasMergePending())
				{
					continue;
				}
				
				boolean found = false;
				for (AgentLogFileSource source : _sources)
				{
					// Sources are matched to definitions by metric set id, not by name.
					if (source._description.getControllerMetricSetId() == def.getSetId())
					{
						found = true;
						break;
					}
				}
				
				if (!found)
				{
					agents.add(def.getName());
				}
			}
		}
		
		return agents;
	}
	
	/**
	 * Generates a full, descriptive message for us.
	 * @param linesep - 
	 * 	The line separator to put between the lines of the message.
	 * @return
	 * 	The full descriptive string including all requested information for
	 * 	the user.
	 */
	public String getDescriptiveMessage(String linesep)
	{
		StringBuilder builder = new StringBuilder(2048);
		
		builder.append(TextFactory.getText("MergableLog.agent_results",
			new Object[]{getAgents()})).append(linesep);
		if (!isMergable())
		{
			builder.append(TextFactory.getText("MergableLog.no_repo"));
		}
		else
		{
			builder.append(TextFactory.getText("MergableLog.has_repo",
				new Object[]{getRepos()}));
			
			/*
			 * Note any unmatched MetricSets in the selections.
			 */
			Set<String> agents = getRemainingAgents();
			// The remaining-agents line is appended only when something is unmatched.
			if (!agents.isEmpty())
			{
				builder.append(linesep)
					.append(TextFactory.getText("MergableLog.remaining_agents",
					new Object[]{StringUtils.formatForHumans(agents)}));
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * @see #getName()
	 */
	@Override
	public String toString()
	{
		return getName();
	}
}
