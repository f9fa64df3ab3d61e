/*
 * Gives upgrade code an agent's display name, its last reported version, and a way to reach its
 * application control, which can fail with IO or binding errors.
 */
package com.dalvinia.agent;

import java.io.IOException;
import java.rmi.NotBoundException;

import com.dalvinia.util.Version;

/**
 * A configured remote agent (load engine or server monitoring agent) whose software can be
 * upgraded from the controller.
 */
public interface RemoteAgentConfiguration {

	String getDisplayName();

	/** The software version the agent reported when last connected, or null if never connected. */
	Version getVersion();

	IAgentApplication getApplicationControl() throws IOException, NotBoundException;
}
