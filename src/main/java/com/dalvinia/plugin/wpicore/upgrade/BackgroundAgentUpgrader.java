package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.trainer.controller.engines.EngineVersionFile;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.filing.CommonsClasspath;
import com.dalvinia.filing.FileChecksumGenerator;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Process background agent upgrade.
 */
class BackgroundAgentUpgrader extends Job
{
	/**
	 * Create an agent upgrader bound to the given parameters.
	 * @param agents list of agents to upgrade.
	 * @param shell parent object for UI elements.
	 */
	BackgroundAgentUpgrader(Collection<? extends RemoteAgentConfiguration> agents, 
			Shell shell)
	{
		super(TextFactory.getText("AgentUpgrader.job_name"));
		_configurations = agents;
		_shell = shell;
	}
	
	/*
	 * @see org.eclipse.core.internal.jobs.InternalJob#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) 
	{
		// File requirements are worked out once per job, before any agent is contacted. If this
		// fails, the job ends with an error status before beginTask, and nothing is sent.
		try
		{
			analyzeFileRequirements();
		}
		catch(IOException ie)
		{
			return new Status(IStatus.ERROR, "com.dalvinia.wpicore", IStatus.ERROR, //$NON-NLS-1$
					TextFactory.getText("AgentUpgrader.initialization_failure"), //$NON-NLS-1$
					ie);
		}
        // Total work is the bytes per agent times the agent count. For example, 2,000,000 bytes
        // and 3 agents give 6,000,000 units.
        monitor.beginTask(
                TextFactory.getText("AgentUpgrader.task_name"), //$NON-NLS-1$
                (int)_data_per_agent * _configurations.size());
    	
    	return upgradeAgents(monitor);
	}

	private void analyzeFileRequirements() throws IOException
	{
		final FileChecksumGenerator fcg = new FileChecksumGenerator();
		analyzeFileRequirements(UtilsClasspath.JAR_FILE, fcg);
		analyzeFileRequirements(CommonsClasspath.JAR_FILE, fcg);
		
		for(SimpleFilePath path : getApplicationFoldersToSync())
		{
			analyzeFileRequirements(path, fcg);
		}
		// The version file comes last, and its size is added to the same per-agent total.
		prepareVersionFile();
	}

	private void analyzeFileRequirements(SimpleFilePath parent,
			FileChecksumGenerator fcg) throws IOException
	{
		// Every entry, including folders, goes into the required set. Only regular files add to
		// the byte count.
		for(FileMetaInfo info : FileMetaInfo.getInfoWithChildren(parent, null, fcg))
		{
			final SimpleFilePath path = (SimpleFilePath)info._path;
			_required_files.add(path);
			if(path.getFile().isFile())
			{
				_data_per_agent += info._length;
			}
		}
	}

	private void prepareVersionFile() throws IOException
	{
		_target_version = SystemProperties.getInstance().getEngineVersion();
		// One temporary version file is written once and sent to every agent. It is removed after
		// all agents are processed.
		_version_file = new SerializableFile(new TempFilePath("wp_agent_version"), 
				UtilsClasspath.VERSION_FILE);
		final File tmp = _version_file.getFile();
		FileUtilities.saveTextFile(tmp, EngineVersionFile.toVersionString(
				_target_version));
		_data_per_agent += tmp.length();
	}

	/**
	 * @return list of folders to synchronize with the folders on the Agent.
	 */
	private Collection<SimpleFilePath> getApplicationFoldersToSync()
	{
		return Arrays.asList(
				UtilsClasspath.UTILS_LIB_FOLDER,
				UtilsClasspath.UTILS_WEBDRIVER_FOLDER,
				SystemFileBase.CONFIG);
	}

	/**
	 * Perform the upgrade on the given agent.
	 * @param config config data for the agent.
	 * @param listener data transfer listener to report progress. 
	 * @throws IOException when an IO failure occurs.
	 * @throws NotBoundException when the agent application control cannot be reached.
	 */
	private void upgradeAgent(RemoteAgentConfiguration config, TransferListener listener)
			throws IOException, NotBoundException 
	{
		final IAgentApplication agent = config.getApplicationControl();
		// A busy agent throws here. upgradeAgents catches this and records a failure for that
		// agent only, then moves on to the next agent.
		if(!agent.isIdle())
		{
			throw new IllegalStateException(
					TextFactory.getText("AgentUpgrader.agent_not_idle")); //$NON-NLS-1$
		}
		final Collection<FileMetaInfo> agent_files = agent.getInfoWithChildren(
				getApplicationFoldersToSync(), null);
		// The set is a fresh copy for each agent, so removals for one agent never shrink the list
		// for the next.
		final Set<IFilePath> files_to_send = new HashSet<IFilePath>(_required_files);
		for(FileMetaInfo info : agent_files)
		{
			// Only entries the agent reports as matching are dropped. Anything else stays in the
			// set and is sent.
			if(!info.hasMatch())
				continue;
			files_to_send.remove(info._path);
		}
		for(IFilePath sending : files_to_send)
		{
			// Only files are sent: the agent makes a folder when a file below it arrives, and a
			// folder this installation does not have is not sent at all.
			if(!sending.getFile().isFile())
				continue;
			final SerializableFile sf = new SerializableFile(sending);
			sf.setListener(listener);
			try
			{
				agent.sendFile(sf);
			}
			catch(IOException ex)
			{
				Debug.log.out("Error sending file: " + sending); //$NON-NLS-1$
				// The exception is rethrown so the agent counts as failed. The remaining files and
				// the version file are not sent to it.
				throw ex;
			}
		}

		// The version file goes after all other files, so it only reaches agents whose file
		// transfer completed without an exception.
		_version_file.setListener(listener);
		agent.sendFile(_version_file);
		agent.out(TextFactory.getText(
				"AgentUpgrader.upgraded_remote", //$NON-NLS-1$
				_target_version.toString()));
		agent.notifySoftwareUpgradeCompleted();
		if(config instanceof RemoteAgentServerMonitorConfiguration)
			((RemoteAgentServerMonitorConfiguration)config).readVersion(agent);
	}

	/**
	 * Iterate over agents and upgrade them one by one.
	 * @param monitor job progress monitor.
	 * @return status of the job execution.
	 */
	private IStatus upgradeAgents(IProgressMonitor monitor) 
	{
		// Successful agents are also added as OK children. The MultiStatus takes the highest child
		// severity, so one failure makes the job status ERROR.
		final MultiStatus failures = new MultiStatus(
				"com.dalvinia.wpicore", Status.OK, //$NON-NLS-1$
				TextFactory.getText("AgentUpgrader.upgrade_failed_errors"), //$NON-NLS-1$
				null);
		int upgraded = 0;
		for(RemoteAgentConfiguration config : _configurations)
		{
			// A new listener for each agent keeps _work_reported limited to that agent's
			// transfers.
			final TransferListener listener = new TransferListener(monitor);
			monitor.subTask(config.getDisplayName());
			try
			{
				upgradeAgent(config, listener);
				failures.add(new Status(IStatus.OK, "com.dalvinia.wpicore", IStatus.OK, //$NON-NLS-1$
						TextFactory.getText("AgentUpgrader.upgraded",  //$NON-NLS-1$
								config.getDisplayName()), 
						null));
				upgraded++;
			}
			catch(Exception ex)
			{
				Debug.log.out("BackgroundAgentUpgrader - upgrade failure for agent " + //$NON-NLS-1$
						config.getDisplayName(), ex);
				failures.add(new Status(IStatus.ERROR, "com.dalvinia.wpicore", IStatus.OK, //$NON-NLS-1$
						TextFactory.getText("AgentUpgrader.upgrade_failed",  //$NON-NLS-1$
								config.getDisplayName()), 
						ex));
			}
			finally
			{
				// The remainder is topped up so each agent accounts for exactly _data_per_agent,
				// whether it succeeded, failed or skipped files. For example, 1000 per agent with
				// 300 reported adds 700.
				monitor.worked((int)(_data_per_agent - listener._work_reported));
			}
		}
		if(upgraded > 0)
		{
            final Integer upgrade_count = upgraded;
            // Dialogs must open on the UI thread. syncExec holds the job thread until the dialog
            // is closed.
            _shell.getDisplay().syncExec(new Runnable() {
				
				@Override
				public void run() 
				{
		    		MessageDialog.openInformation(_shell,
		        			TextFactory.getText("AgentUpgrader.upgrade_success_title"),  //$NON-NLS-1$
		        			TextFactory.getText(
		        					"AgentUpgrader.upgrade_success",  //$NON-NLS-1$
		        					upgrade_count));
				}
			});
		}
		monitor.done();
		_version_file.cleanupTemporaryFiles();
		return failures;
	}
	
	/**
	 * List of files that needs to be transfered to an agent.
	 */
	private final Collection<SimpleFilePath> _required_files = 
			new ArrayList<SimpleFilePath>(50);
	
	/**
	 * Version information of the current software, installed on the agents.
	 */
	private Version _target_version = null;
	
	/**
	 * Copy of the version information to be transfered into the Agent. 
	 */
	private SerializableFile _version_file = null;
	
    /**
     * Amount of data to be uploaded to each agent.
     */
    private long _data_per_agent = 0;

	/**
	 * List of agents to upgrade.
	 */
	private final Collection<? extends RemoteAgentConfiguration> _configurations;

	/**
	 * UI dialog parent.
	 */
	final Shell _shell;
}
