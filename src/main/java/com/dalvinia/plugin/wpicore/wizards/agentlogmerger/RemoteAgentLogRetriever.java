package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.webperfcenter.util.Debug;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.util.Collection;

/**
 * A class that retrieves the available logs from a remote agent
 * configuration and hands them to our {@link AgentLogMerger}.
 */
public class RemoteAgentLogRetriever
	implements Runnable
{
	/**
	 * Our configuration to use for retrieval.
	 */
	private final RemoteAgentServerMonitorConfiguration _config;
	
	/**
	 * The merger that will be interested in the results.
	 */
	private final AgentLogMerger _merger;
	
	/**
	 * Constructs us
	 * @param config - the agent-config
	 * @param merger - our merger
	 */
	RemoteAgentLogRetriever(
		RemoteAgentServerMonitorConfiguration config,
		AgentLogMerger merger)
	{
		// The non-short-circuit | checks both arguments. Either being null fails here rather than
		// later inside run().
		if ((config == null) | (merger == null))
		{
			throw new NullPointerException();
		}
		_config = config;
		_merger = merger;
	}
	
	/**
	 * Retries, while the configuration is enabled, until the agent's logs
	 * have been retrieved once and handed to the merger.
	 */
	@Override
	public void run()
	{
		// The loop ends after one successful hand-off, or once the configuration is disabled.
		// Disabling it is the only way to stop retrying a silent agent.
		while (_config.isEnabled())
		{
			try
			{
				IServerMonitorAgent agent =
					ServerMonitorAgent.getMonitorAgent(_config);
				Collection<LogFileDescription> logs = 
					agent.getAvailableLogs();

				_merger.processDiscoveredLogs(_config, logs);
				// Discovery happens once per run. Later logs need another retriever.
				break;
			}
			catch (RuntimeException re)
			{
				// Runtime exceptions end the thread instead of being retried forever.
				throw re;
			}
			catch (Exception ex)
			{
				Debug.log.out("AgentLogMerger: unable to communicate " +
					"with agent for existing log files", ex);
				// Other failures, such as remote or lookup errors, are logged and retried after a
				// pause.
				pauseForRetryDelay();
			}
		}
	}
	
	/**
	 * Waits a few seconds before the next retry.
	 */
	private void pauseForRetryDelay()
	{
		try
		{
			// 4000 ms between attempts.
			Thread.sleep(1000 * 4);
		}
		catch (InterruptedException ie)
		{
			// An interruption only cuts the wait short. The loop keeps retrying while the
			// configuration stays enabled.
			Debug.log.out("AgentLogMerger: interrupted while " +
				"retrying log poll for agent " + _config.getHost(), ie);
		}
	}
}
