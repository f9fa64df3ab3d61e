package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Version;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Agent Upgrade Controller.
 */
public class AgentUpgrader
{
    /**
     * Interface providing agents selected by the user action.
     */
    public interface AgentSelectionProvider
    {
        Collection<? super RemoteAgentConfiguration> getRemoteAgents();
    }
    
    /**
     * Create an instance of this factory driven by the input.
     * @param input source of data to drive the upgrade.
     */
    public AgentUpgrader(AgentSelectionProvider input) 
    {
        _selection_provider = input;
    }
    
    /**
     * @return {@code true} if this object may operate on the given 
     * 		selection.
     */
    public boolean canOperateOnSelection()
    {
    	// The selection is fetched again on every call, so the answer reflects whatever the
    	// provider holds at that moment.
    	final Collection<? super RemoteAgentConfiguration> selection = 
    			_selection_provider.getRemoteAgents();
    	if(selection.isEmpty())
    	{
    		// Controller cannot upgrade no agents:
    		return false;
    	}
    	
    	// The do-while may call next() before hasNext() because the empty case has already
    	// returned above.
    	final Iterator<?> it = selection.iterator();
    	final Version local_version = SystemProperties.getInstance().getEngineVersion();
    	do
    	{
    		final Object ob = it.next();
    		if(!(ob instanceof RemoteAgentConfiguration))
    		{
    			// Controller may only handle RemoteAgentConfiguration:
    			return false;
    		}
    		
    		// The bypass flag skips only the version test; every element must still be a
    		// RemoteAgentConfiguration.
    		if(SystemProperties.getInstance().mayBypassRemoteAgentVersionUpgradeCheck())
    			continue;
    		
    		final RemoteAgentConfiguration arc = (RemoteAgentConfiguration)ob;
    		final Version agent_version = arc.getVersion();
    		// One agent that is equal to or newer than the engine disables the whole selection.
    		// For example, engine 5.0 against agent 5.0 compares to 0, so this returns false.
    		if(agent_version == null || local_version.compareTo(agent_version) <= 0)
    		{
    			// Do not do anything on selections including agents that 
    			// are not out of date, or that have no version information.
    			return false;
    		}
    	} while(it.hasNext());
    	
    	return true;
    }
    
    /**
     * @return agent configurations currently selected in the selection provider.
     */
	private Collection<RemoteAgentConfiguration> getSelectedAgents()
	{
    	final Collection<? super RemoteAgentConfiguration> selection = 
    			_selection_provider.getRemoteAgents();
    	final RemoteAgentConfiguration[] config_collection = 
    			CollectionUtils.castAll(
    					selection, RemoteAgentConfiguration.class);
    	return Arrays.asList(config_collection);
	}
	
    /**
     * Run the agent update process on the selected agents.
     * @param shell parent object for UI elements.
     */
	public void run(Shell shell)
	{
		final Collection<RemoteAgentConfiguration> agents = getSelectedAgents();
		// The reinstall check runs before the confirmation, so the user is never asked to confirm
		// an upgrade that will be refused. One agent below the minimum stops the run, and no agent
		// is upgraded.
		if(notifyReinstallationRequired(shell, agents))
			return;
		
		if(!getConfirmation(shell, agents))
			return;
		
		// Submit a background job to upgrade the configurations:
		final Job j = createUpgradeJob(agents, shell);
		// The progress dialog is attached before the job is scheduled, so it can follow the job
		// from its first step.
		final IProgressService is = PlatformUI.getWorkbench().getProgressService();
		is.showInDialog(shell, j);
		j.schedule();
	}
    
    /**
     * Show an error dialog indicating that the agents are out of date and 
     * needs to be re-installed, rather than auto-upgraded, if appropriate.
     * @param configs list of configurations to check.
     * @param shell parent object for UI elements.
     * @return {@code true} if dialog was shown notifying the user of the 
     * 		results.
     */
    private boolean notifyReinstallationRequired(Shell shell,
    		Collection<? extends RemoteAgentConfiguration> configs) 
    {
		final Version min_version = SystemProperties.getInstance()
				.getMinimumUpgradableAgentVersion();
		final StringBuilder engine_names = new StringBuilder(100);
		int reinstall_required = 0;
    	for(RemoteAgentConfiguration rec : configs)
    	{
    		// Agents at or above the minimum upgradable version need no reinstall. With a minimum
    		// of 4.0 and an agent at 4.2, the comparison is negative and the agent is skipped.
    		if(min_version.compareTo(rec.getVersion()) <= 0)
    			continue;
    		
    		// With the bypass flag set, agents below the minimum are still treated as
    		// auto-upgradable.
    		if(SystemProperties.getInstance().mayBypassRemoteAgentVersionUpgradeCheck())
    			continue;
    		
    		addBullet(engine_names, rec);
    		reinstall_required++;
    	}
    	if(reinstall_required == 0)
    		return false;
    	
    	MessageDialog.openError(shell,
    			TextFactory.getText("AgentUpgrader.reinstall_required_title"), //$NON-NLS-1$
    			TextFactory.getText(
    					"AgentUpgrader.reinstall_required",  //$NON-NLS-1$
    					engine_names));
    	return true;
	}

	/**
	 * Ask the user for confirmation of the upgrade action.
	 * @param configs list of configurations.
     * @param shell parent object for UI elements.
	 * @return {@code true} when the user would like to proceed with the 
	 * 		upgrade, and {@code false} when the user cancels it.
	 */
    private boolean getConfirmation(Shell shell,
			Collection<RemoteAgentConfiguration> configs) 
	{
    	final StringBuilder engine_names = new StringBuilder(100);
    	for(RemoteAgentConfiguration rec : configs)
    	{
    		addBullet(engine_names, rec);
    	}
        return MessageDialog.openConfirm(shell,
                TextFactory.getText("AgentUpgrader.confirm_upgrade_title"), //$NON-NLS-1$
                TextFactory.getText(
                        "AgentUpgrader.confirm_upgrade", //$NON-NLS-1$
                        engine_names.toString(),
                        SystemProperties.getInstance().getEngineVersion().toString(),
                        IDialogConstants.OK_LABEL));
	}

	private void addBullet(StringBuilder builder, RemoteAgentConfiguration config) 
	{
		// Each entry holds the display name and the current version. The reinstall and
		// confirmation dialogs both build their lists this way.
		builder.append(_bullet_entry.format(new Object[] 
				{ 
						config.getDisplayName(),
						config.getVersion() 
				}));
	}

	/** Format of a bullet entry listing an agent in the dialog messages. */
	private final MessageFormat _bullet_entry = new MessageFormat(
			TextFactory.getText("AgentUpgrader.confirm_upgrade_listing"));

	/**
	 * Trigger for the selection of agents to operate on.
	 */
	private final AgentSelectionProvider _selection_provider;
	
	/**
	 * Create the job to upgrade the given agents.
	 * @param configs list of agent configurations.
	 * @param shell parent dialog box.
	 * @return job object.
	 */
	public static Job createUpgradeJob(Collection<RemoteAgentConfiguration> configs,
			Shell shell)
	{
        final Job updater = new BackgroundAgentUpgrader(configs, shell);
        updater.setPriority(Job.LONG);
        updater.setSystem(false); // allow the user to cancel, show progress
        updater.setUser(true);    // show dialog boxes on completion
        return updater;
	}
}
