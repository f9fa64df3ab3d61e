package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentSimulator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadProfileEditPanel;
import com.dalvinia.plugin.wpicore.playback.LoadTestPreparations;
import com.dalvinia.plugin.wpicore.playback.PrepareLoadEnginesJob;
import com.dalvinia.plugin.wpicore.playback.PrepareLoadEnginesJobMonitor;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.view.servers.ServerMonitorAddDialog;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineConfigurationEditDialog;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineCountRecommendation;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncRefreshProxy;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Infrastructure section for the modern Load Profile panel.
 * Consolidates Load Engines and Servers Monitored into a single accordion section.
 *
 * <p>This section displays status rows showing engine configuration and server
 * monitoring status. Clicking the Load Engines row opens the Engine Configuration
 * dialog. Clicking the Servers Monitored row opens the Servers View and the
 * server monitor add dialog.</p>
 *
 */
public class InfrastructureSection extends StyledSection {

	public interface InfrastructureChangeListener {
		void engineConfigurationChanged();
		void serverMonitoringChanged();
	}

	/**
	 * Creates a new InfrastructureSection.
	 *
	 * @param parent the parent composite
	 * @param panel the LoadProfileEditPanel for refresh operations (may be null)
	 * @param recommendation the engine count recommendation (may be null)
	 */
	public InfrastructureSection(Composite parent, LoadProfileEditPanel panel, EngineCountRecommendation recommendation) {
		super(parent, "Infrastructure");

		_panel = panel;
		_recommendation = recommendation;

		Composite content = getContentArea();
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginWidth = 0;
		contentLayout.marginHeight = 0;
		contentLayout.verticalSpacing = 2;
		content.setLayout(contentLayout);

		// Status row for Load Engines
		_enginesRow = new ClickableStatusRow(content, ClickableStatusRow.Status.READY);
		_enginesRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		_enginesRow.setIcon(WPImageCache.getInstance().getImage("16x16/load-engine.png"));
		_enginesRow.setPrimaryText("1 Load Engine configured");
		_enginesRow.setSecondaryText("Ready to run");
		_enginesRow.setClickAction(() -> openEngineConfigDialog());

		// Status row for Servers Monitored
		_serversRow = new ClickableStatusRow(content, ClickableStatusRow.Status.WARNING);
		_serversRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		_serversRow.setIcon(WPImageCache.getInstance().getImage("16x16/server-monitor.png"));
		_serversRow.setPrimaryText("No servers monitored");
		_serversRow.setSecondaryText("Optional but recommended");
		_serversRow.setClickAction(() -> openServerMonitorDialog());

		// Register listeners
		registerEngineListener();
		registerServerListener();

		// Initial status update
		updateEngineStatus();
		// Engine status returned early above because no profile is set yet, so the engine
		// placeholders stay until setProfile. Server status reads the global enabled count and is
		// filled in now.
		updateServerStatus();
	}

	/**
	 * Opens the Engine Configuration Dialog.
	 */
	private void openEngineConfigDialog() {
		// Without a profile the click does nothing.
		if (_profile == null) {
			return;
		}

		Shell shell = this.getShell();
		EngineConfigurationEditDialog dialog = new EngineConfigurationEditDialog(shell, _profile, _recommendation);
		dialog.setBlockOnOpen(true);
		// In read-only mode the dialog is still opened, with the read-only flag passed through.
		dialog.setReadOnly(_readOnly);

		boolean runPrepare = false;

		// OK applies the configuration, and 1025 applies it and then prepares engines. Any other
		// result, including cancel, discards the dialog's configuration.
		switch (dialog.open()) {
			case Dialog.OK:
				break;
			case 1025: // OK plus prepare load engines
				runPrepare = true;
				break;
			default:
				return;
		}

		// The configuration is stored on the profile before the refresh, because
		// updateEngineStatus reads it back from the profile.
		_profile.setEngineAssignmentConfiguration(dialog.getConfiguration());
		updateEngineStatus();

		// The panel is optional.
		if (_panel != null) {
			_panel.revalidate();
		}

		// Notify listener of the configuration change
		if (_listener != null) {
			_listener.engineConfigurationChanged();
		}

		// Preparation starts only after the profile holds the new assignment and the listener has
		// been notified. approveCloudEngineLaunch can still stop it.
		if (runPrepare) {
			LoadTestPreparations prep = new LoadTestPreparations(_profile, new SameShellProvider(shell));
			if (prep.approveCloudEngineLaunch()) {
				PrepareLoadEnginesJob job = new PrepareLoadEnginesJob(_profile);
				PrepareLoadEnginesJobMonitor.monitor(new SameShellProvider(shell), job);
				job.schedule();
			}
		}
	}

	/**
	 * Opens the Servers View and the server monitor add dialog.
	 */
	private void openServerMonitorDialog() {
		// Needs no profile. Failing to open the view does not stop the add dialog from opening.
		openServersView();
		Shell shell = this.getShell();
		ServerMonitorAddDialog.open(shell);
	}

	/**
	 * Opens the Servers View.
	 */
	private void openServersView() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active window or page the view is skipped silently, but the dialog still opens.
		if (window == null) {
			return;
		}

		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return;
		}

		try {
			page.showView("com.dalvinia.plugin.wpicore.view.servers.ServersView", null, IWorkbenchPage.VIEW_VISIBLE);
		} catch (PartInitException e) {
			// The failure is only logged; the user sees no error.
			Debug.log.out("InfrastructureSection.openServersView - unable to initialize view:", e);
		}
	}

	/**
	 * Registers listener for engine configuration changes.
	 */
	private void registerEngineListener() {
		// refreshNow calls updateEngineStatus, which does nothing until a profile is set or once
		// the row is disposed.
		AsyncRefreshProxy.registerAsyncListenerUntilDisposed(
				this,
				new RefreshManager.Refreshable() {
					@Override
					public void refreshNow() {
						updateEngineStatus();
					}
				},
				EngineConfigurationManager.INSTANCE,
				EngineActivationListener.class);
	}

	/**
	 * Registers listener for server monitor configuration changes.
	 */
	private void registerServerListener() {
		AsyncRefreshProxy.registerAsyncListenerUntilDisposed(
				this,
				new RefreshManager.Refreshable() {
					@Override
					public void refreshNow() {
						updateServerStatus();
					}
				},
				ServerMonitorConfigurationManager.INSTANCE,
				ServerMonitorConfigurationListener.class);
	}

	/**
	 * Updates the engine status row based on current configuration.
	 */
	public void updateEngineStatus() {
		if (_profile == null || _enginesRow.isDisposed()) {
			return;
		}

		EngineAssignmentConfiguration config = _profile.getEngineAssignmentConfiguration();
		EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(_profile);
		simulator.configure(config);

		int enginesConfigured = simulator.getTotalEngines();
		// Without a recommendation, one engine counts as enough.
		int enginesRecommended = _recommendation != null ? _recommendation.getRecommendedLoadEngines() : 1;

		// Determine status: incomplete = error, fewer than recommended = warning, otherwise ready
		ClickableStatusRow.Status status;
		String secondaryText;

		// A required-configuration state overrides the engine count. For example, with 3
		// recommended, 2 configured gives WARNING "Recommend 3 engines", and 3 or more gives
		// READY.
		if (simulator.isFurtherConfigurationRequired()) {
			status = ClickableStatusRow.Status.ERROR;
			secondaryText = "Configuration required";
		} else if (enginesConfigured >= enginesRecommended) {
			status = ClickableStatusRow.Status.READY;
			secondaryText = "Ready to run";
		} else {
			status = ClickableStatusRow.Status.WARNING;
			secondaryText = "Recommend " + enginesRecommended + " engines";
		}

		_enginesRow.setStatus(status);

		String primaryText;
		// Singular wording only for exactly one engine; zero reads "0 Load Engines configured".
		if (enginesConfigured == 1) {
			primaryText = "1 Load Engine configured";
		} else {
			primaryText = enginesConfigured + " Load Engines configured";
		}
		_enginesRow.setPrimaryText(primaryText);
		_enginesRow.setSecondaryText(secondaryText);
	}

	/**
	 * Updates the server status row based on enabled server monitors.
	 */
	public void updateServerStatus() {
		if (_serversRow.isDisposed()) {
			return;
		}

		// Counts enabled monitors in the global manager, independent of any profile. That is why
		// no profile check is needed.
		int serversMonitored = ServerMonitorConfigurationManager.INSTANCE.getNumberEnabledConfigurations();

		ClickableStatusRow.Status status;
		String primaryText;
		String secondaryText;

		// Zero monitors gives a warning and one or more gives READY. For several monitors the
		// count is passed as a message argument.
		switch (serversMonitored) {
			case 0:
				status = ClickableStatusRow.Status.WARNING;
				primaryText = TextFactory.getText("ServerMonitoringChecklistItem.noservers");
				secondaryText = "Optional but recommended";
				break;
			case 1:
				status = ClickableStatusRow.Status.READY;
				primaryText = TextFactory.getText("ServerMonitoringChecklistItem.with_one_server");
				secondaryText = "Monitoring active";
				break;
			default:
				status = ClickableStatusRow.Status.READY;
				primaryText = TextFactory.getText("ServerMonitoringChecklistItem.with_servers",
						new Object[]{Integer.valueOf(serversMonitored)});
				secondaryText = "Monitoring active";
				break;
		}

		_serversRow.setStatus(status);
		_serversRow.setPrimaryText(primaryText);
		_serversRow.setSecondaryText(secondaryText);
	}

	/**
	 * Sets the profile to display infrastructure settings for.
	 *
	 * @param profile the load profile
	 * @param readOnly whether the editor is in read-only mode
	 */
	public void setProfile(LoadProfile profile, boolean readOnly) {
		_profile = profile;
		_readOnly = readOnly;
		// Both rows refresh at once for the new profile. The read-only flag takes effect the next
		// time the engine dialog opens.
		updateEngineStatus();
		updateServerStatus();
	}

	/**
	 * Sets the change listener.
	 *
	 * @param listener the listener to notify of changes
	 */
	public void setInfrastructureChangeListener(InfrastructureChangeListener listener) {
		_listener = listener;
	}

	/**
	 * Gets the current engine count for estimation purposes.
	 *
	 * @return the number of configured engines
	 */
	public int getEngineCount() {
		// Returns 0 without a profile. This repeats the simulator setup in updateEngineStatus but
		// does not check whether further configuration is required.
		if (_profile == null) {
			return 0;
		}
		EngineAssignmentConfiguration config = _profile.getEngineAssignmentConfiguration();
		EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(_profile);
		simulator.configure(config);
		return simulator.getTotalEngines();
	}

	private LoadProfileEditPanel _panel;
	private EngineCountRecommendation _recommendation;
	private LoadProfile _profile;
	private boolean _readOnly;
	private InfrastructureChangeListener _listener;

	// Status rows
	private final ClickableStatusRow _enginesRow;
	private final ClickableStatusRow _serversRow;
}
