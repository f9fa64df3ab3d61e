/*
 * Pairs an agent monitor configuration with one of its log file descriptions as a value object, so
 * equality and hashing depend on both parts and instances can be collected and compared by
 * content.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

class AgentLogFileSource
{
	AgentLogFileSource(RemoteAgentServerMonitorConfiguration config, LogFileDescription description)
	{
		// Both checks are evaluated, and a null in either argument throws, so equals and hashCode
		// can dereference both fields without checks.
		if (config == null | description == null) {
			throw new NullPointerException();
		}
		_configuration = config;
		_description = description;
	}
	
	public final RemoteAgentServerMonitorConfiguration _configuration;
	public final LogFileDescription _description;

	@Override
	public boolean equals(Object o)
	{
		if (o == this) {
			return true;
		}
		if ( ! (o instanceof AgentLogFileSource) ) {
			return false;
		}
		AgentLogFileSource that = (AgentLogFileSource)o;
		if (_configuration.equals(that._configuration) && _description.equals(that._description)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Equal instances have equal parts, so their XOR of hashes matches.
		return AgentLogFileSource.class.hashCode() ^ _configuration.hashCode() ^ _description.hashCode(); 
	}
}
