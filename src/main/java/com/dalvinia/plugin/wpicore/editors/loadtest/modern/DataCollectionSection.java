package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.dialogs.LoadProfilePropertiesDialog;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Data Collection section for the modern Load Profile panel.
 * Shows a single clickable status row for the data collection options.
 *
 * <p>Clicking the status row opens the Data Collection tab of the Load
 * Profile Properties dialog.</p>
 *
 */
public class DataCollectionSection extends StyledSection {

	public interface DataCollectionChangeListener {
		void dataCollectionChanged();
	}

	/**
	 * Creates a new DataCollectionSection.
	 *
	 * @param parent the parent composite
	 */
	public DataCollectionSection(Composite parent) {
		super(parent, "Data Collection");

		Composite content = getContentArea();
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginWidth = 0;
		contentLayout.marginHeight = 4;
		contentLayout.verticalSpacing = 2;
		content.setLayout(contentLayout);

		// Single status row for collection options
		_optionsRow = new ClickableStatusRow(content, ClickableStatusRow.Status.INFO);
		_optionsRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		_optionsRow.setIcon(WPImageCache.getInstance().getImage("16x16/settings-gear.png"));
		_optionsRow.setPrimaryText("Collection options");
		// Matches what updateOptionsStatus shows for default values, so the row reads the same
		// before a profile is set.
		_optionsRow.setSecondaryText("Using default settings");
		_optionsRow.setClickAction(() -> openPropertiesDialog());
	}

	/**
	 * Opens the LoadProfilePropertiesDialog to the Data Collection tab.
	 */
	private void openPropertiesDialog() {
		// Without a profile the click does nothing.
		if (_profile == null) {
			return;
		}

		Shell shell = this.getShell();
		LoadProfilePropertiesDialog dialog = new LoadProfilePropertiesDialog(shell, _profile);
		dialog.setBlockOnOpen(true);
		// Open directly to Data Collection tab (index 1)
		dialog.setActiveTab(1);

		// Blocks until the dialog closes.
		int result = dialog.open();

		// Cancel leaves the status text unchanged and notifies no one. Only OK refreshes the row
		// and notifies the listener.
		if (result == IDialogConstants.OK_ID) {
			// Update status row after dialog closes
			updateOptionsStatus();

			// Notify listener of the change
			if (_listener != null) {
				_listener.dataCollectionChanged();
			}
		}
	}

	/**
	 * Updates the options status row based on current profile settings.
	 */
	public void updateOptionsStatus() {
		// With no profile the row keeps its previous text.
		if (_profile == null || _optionsRow.isDisposed()) {
			return;
		}

		// Check if any non-default settings are configured
		boolean hasCustomSettings = hasNonDefaultSettings();

		if (hasCustomSettings) {
			_optionsRow.setSecondaryText("Custom settings configured");
		} else {
			_optionsRow.setSecondaryText("Using default settings");
		}
	}

	/**
	 * Checks if any non-default collection settings are configured.
	 *
	 * @return true if custom settings are configured
	 */
	private boolean hasNonDefaultSettings() {
		if (_profile == null) {
			return false;
		}

		// Check if sample period is non-default
		long samplePeriod = _profile.getSamplePeriod();
		// Any single difference counts as custom. For example, a sample period of 5000 ms shows
		// "Custom settings configured" even when both error limits equal their defaults.
		if (samplePeriod != DEFAULT_SAMPLE_PERIOD_MS) {
			return true;
		}

		// Check error collection settings
		int maxErrors = _profile.getMaxRecordedErrors();
		if (maxErrors != DEFAULT_MAX_RECORDED_ERRORS) {
			return true;
		}

		int maxErrorPages = _profile.getMaxRecordedErrorPages();
		if (maxErrorPages != DEFAULT_MAX_RECORDED_ERROR_PAGES) {
			return true;
		}

		// Metric collection config is fetched but not compared against defaults
		_profile.getMetricCollectionConfig();

		return false;
	}

	/**
	 * Sets the profile to display data collection settings for.
	 *
	 * @param profile the load profile
	 * @param repository the repository (not used)
	 */
	public void setProfile(LoadProfile profile, Repository repository) {
		// The repository argument is ignored.
		_profile = profile;
		updateOptionsStatus();
	}

	/**
	 * Sets the change listener.
	 *
	 * @param listener the listener to notify of changes
	 */
	public void setDataCollectionChangeListener(DataCollectionChangeListener listener) {
		_listener = listener;
	}

	// Default values
	private static final long DEFAULT_SAMPLE_PERIOD_MS = 10000L;
	/**
	 * These values define "default" only for the status text. They are compared against the
	 * profile and never written to it.
	 */
	private static final int DEFAULT_MAX_RECORDED_ERRORS = 100;
	private static final int DEFAULT_MAX_RECORDED_ERROR_PAGES = 25;

	private LoadProfile _profile;
	private DataCollectionChangeListener _listener;

	// Status row
	private final ClickableStatusRow _optionsRow;
}
