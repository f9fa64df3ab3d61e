package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.ElasticIpAllocations;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.engines.EngineAssignmentSimulator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class LoadTestPreparations {

	private EngineAssignmentSimulator _assignment_simulation;
	private final IShellProvider _shelly;
	protected final LoadProfile _profile;

	public LoadTestPreparations(LoadProfile profile, IShellProvider sheller)
	{
		_profile = profile;
		_shelly = sheller;
	}

	protected Shell getShell()
	{
		return _shelly.getShell();
	}

	public boolean approveCloudEngineLaunch()
	{
		EngineAssignmentSimulator sim = getAssignmentSimulationResult();

		// Pre-flight the Elastic IP headroom before any cloud launch.
		String elastic_ip_error = findElasticIpShortfallInBackground(sim);
		// This check runs before the zero-engine early return, so a shortfall blocks the launch
		// even when no new cloud engines are needed.
		if (elastic_ip_error != null)
		{
			MessageDialog.openError(getShell(), TextFactory.getText("EngineConfigurationEditDialog.window_title"), elastic_ip_error);
			return false;
		}

		int cloud_engines = sim.getNewCloudEngines();
		if (cloud_engines == 0)
		{
			return true; // Nothing to do
		}
		ApproveCloudEngineLaunchDialog dialog = new ApproveCloudEngineLaunchDialog(getShell(), cloud_engines);
		int result = dialog.open();
		// Only OK approves. Cancelling or closing the dialog declines the launch.
		return result == Window.OK;
	}

	/**
	 * Queries each AWS account with cloud engines for an unassociated (free) Elastic IP count and
	 * compares it to the number of Elastic IPs the engines for that account require. Runs in a
	 * background progress dialog so the UI stays responsive.
	 *
	 * @param sim the engine-assignment simulation result
	 * @return an error message describing the first region that lacks enough free Elastic IPs,
	 *         or null when every region has enough or the check could not run
	 */
	private String findElasticIpShortfallInBackground(final EngineAssignmentSimulator sim)
	{
		// A one-element array lets the anonymous runnable pass its result back. It stays null if
		// the runnable throws or is interrupted, and null means the launch proceeds.
		final String[] holder = new String[1];
		try
		{
			ProgressMonitorDialog progress_dialog = new ProgressMonitorDialog(getShell());
			// fork=true runs the check off the UI thread and cancelable=false shows no cancel
			// button. run() does not return until the runnable finishes.
			progress_dialog.run(true, false, new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor)
				{
					monitor.beginTask(TextFactory.getText("LoadTestPreparations.checking_elastic_ips"), IProgressMonitor.UNKNOWN);
					try
					{
						holder[0] = findElasticIpShortfall(sim);
					}
					finally
					{
						monitor.done();
					}
				}
			});
		}
		catch (InvocationTargetException ite)
		{
			// If the check cannot run, no error is reported and the launch proceeds.
			Debug.log.out("LoadTestPreparations.findElasticIpShortfallInBackground() - error", ite.getCause());
		}
		catch (InterruptedException ie)
		{
			Debug.log.out("LoadTestPreparations - Elastic IP pre-flight interrupted", ie);
		}
		return holder[0];
	}

	/**
	 * Compare the Elastic IPs the engines require against the free (unassociated) addresses in
	 * each region. Accounts of other cloud providers are skipped.
	 */
	private String findElasticIpShortfall(EngineAssignmentSimulator sim)
	{
		for (Map.Entry<CloudAccountConfiguration, Integer> entry : sim.getElasticIpEngineCountsByAccount().entrySet())
		{
			if (!(entry.getKey() instanceof AmazonConfiguration)) continue;

			AmazonConfiguration aws = (AmazonConfiguration) entry.getKey();
			int needed = entry.getValue();
			// Accounts that need no Elastic IPs are skipped without querying AWS.
			if (needed <= 0) continue;

			// A failed query is logged and that account is skipped, so the remaining accounts are
			// still checked. The first shortfall found is returned.
			try
			{
				Ec2Operations ec2 = AwsServiceFactory.createEc2Operations(
					aws.getAccessKeyId(), aws.getSecretKey(), aws.getRegion().getAWSRegionIdentifier());
				int free = ElasticIpAllocations.freeCount(ec2.describeAddresses());
				if (free < needed)
				{
					return ElasticIpAllocations.notEnoughMessage(aws.getRegion().getName(), needed, free);
				}
			}
			catch (Exception e)
			{
				Debug.log.out("LoadTestPreparations.findElasticIpShortfall() - unable to query Elastic IPs for " + aws.getRegion().getName(), e);
			}
		}
		return null;
	}

	protected EngineAssignmentSimulator getAssignmentSimulationResult()
	{
		// The simulation is built and configured once and then reused. Later calls do not pick up
		// changes to the profile's engine assignment configuration.
		if (_assignment_simulation == null)
		{
			_assignment_simulation = new EngineAssignmentSimulator(_profile);
			_assignment_simulation.configure(_profile.getEngineAssignmentConfiguration());
		}
		return _assignment_simulation;
	}

}
