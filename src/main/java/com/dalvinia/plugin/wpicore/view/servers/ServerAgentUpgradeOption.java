/*
 * Ties a button to an agent upgrader. The upgrader reads the table selection as remote agents
 * through `getRemoteAgents` and decides whether the button is usable. It then runs with the
 * button's shell when the button is clicked.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.plugin.wpicore.upgrade.AgentUpgrader;

import java.util.Collection;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

class ServerAgentUpgradeOption extends ServerSelectionHelper implements AgentUpgrader.AgentSelectionProvider	
{
	ServerAgentUpgradeOption(final Button button, final ServerTable table)
	{
		super(button, table);
	}
	
	@Override
	protected boolean canOperateOnSelection()
	{
		return _upgrader.canOperateOnSelection();
	}

	@Override
	public void widgetSelected(final SelectionEvent evt)
	{
		_upgrader.run(((Control)evt.widget).getShell());
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Collection<? super RemoteAgentConfiguration> getRemoteAgents()
	{
		// Returns every selected element as it is, without filtering out rows that are not agents.
		return getSelection().toList();
	}
	
	private final AgentUpgrader _upgrader=new AgentUpgrader(this);
}
