/*
 * Drives an engine-view button from an AgentUpgrader: the upgrader decides from the current table
 * selection whether the button is enabled and runs the upgrade in the button's shell when clicked.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.plugin.wpicore.upgrade.AgentUpgrader;

import java.util.Collection;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

class EngineUpgradeOption extends EngineSelectionHelper implements AgentUpgrader.AgentSelectionProvider
{
    /**
     * The upgrader is given this object as its selection provider, so it reads the selection
     * through getRemoteAgents.
     */
    private final AgentUpgrader _upgrader = new AgentUpgrader(this);
    
    EngineUpgradeOption(Button button, EngineTable table)
    {
        super(button, table);
    }
    
    @Override
    protected boolean canOperateOnSelection()
    {
        return _upgrader.canOperateOnSelection();
    }
    
    @Override
    public void widgetSelected(SelectionEvent evt)
    {
        _upgrader.run(((Control)evt.widget).getShell());
    }
    
    @Override // Implement AgentSelectionProvider
    public Collection<? super RemoteAgentConfiguration> getRemoteAgents()
    {
        // Hands over the selected rows unfiltered; whether they are remote agent configurations is
        // left to the upgrader to check.
        return getSelection().toList();
    }
}
