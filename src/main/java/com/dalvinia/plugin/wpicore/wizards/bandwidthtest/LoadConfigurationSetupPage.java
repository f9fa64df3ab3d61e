/*
 * Wizard page where the user sets the number of users, connections per user and load engines for
 * the bandwidth test. `setTransaction` derives a recommendation for each from the tested
 * transaction and the target download speed. It applies each recommendation to its control only
 * while that control still shows the previous one, so the user's own edits survive.
 * `setConnectivity` switches the internal and cloud engine sections to the chosen scenario. The
 * getters fall back to the recommendations until `createControl` has built the widgets.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.CompositeEngineSelectionViewer;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineCountRecommendation;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionListener;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionSection;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionWithTotalViewer;

import java.text.MessageFormat;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

class LoadConfigurationSetupPage extends WizardPage {

	LoadConfigurationSetupPage(final String name, final CloudAccountModel model)
	{
		super(name);
		_cloud_accounts = model;
		_cloud_account_section = EngineSelectionSection.cloudEngines(model);
		// The description is set only when its text key exists, so a missing key leaves the
		// section without one.
		setOptionalDescription(_cloud_account_section , "BandwidthWizard.LoadConfigurationSetupPage.cloudEnginesSection.description");
		_manual_engine_section = EngineSelectionSection.availableLoadEngines();
		setOptionalDescription(_manual_engine_section , "BandwidthWizard.LoadConfigurationSetupPage.internalEnginesSection.description");
	}

	private Control createUsersControl(final Composite parent)
	{
		final Composite row = new Composite(parent, SWT.NONE);
		final RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.center = true;
		row.setLayout(rl);

		final Label users_label = new Label(row, SWT.NONE);
		users_label.setText(TextFactory.getText("Users"));
		_user_selection = new Spinner(row, SWT.BORDER);
		// Starts at the current user recommendation (500 until `setTransaction`), with a range of
		// 1 to `getMaxVus()`, step 1 and page step 10.
		_user_selection.setValues(_user_recommendation.getValue(), 1, getMaxVus(), 0, 1, 10);
		_user_selection.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) { validatePage(); }
		});

		final Label user_connection_sep = new Label(row, SWT.NONE);
		user_connection_sep.setText(TextFactory.getText("with"));

		_connection_selection = new Spinner(row, SWT.BORDER);
		// Connections per user range from 1 to 100, starting at the current recommendation (1 at
		// first).
		_connection_selection.setValues(_connection_recommendation, 1, 100, 0, 1, 2);
		final Label connection_suffix = new Label(row, SWT.NONE);
		connection_suffix.setText(TextFactory.getText("BandwidthWizard.LoadConfigurationSetupPage.connectionsperuser"));

		/*
		 * Place the label for the message, so it goes on the next line.
		 */
		_user_recommendation.createLabel(row);
		return row;
	}

	/**
	 * Gets the maximum number of VUsers per engine.
	 *
	 * @return	The max number of vusers.
	 */
	private int getMaxVus()
	{
		// Needs this page to be added to a `BandwidthTestWizard`; any other wizard makes the cast
		// throw.
		return ((BandwidthTestWizard) getWizard()).getMaximumPotentialVus();
	}

	@Override
	public void createControl(Composite parent)
	{
		// The page's own child composite becomes the page control, so both rows are laid out by
		// its grid layout.
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout());

		final GridDataFactory gdf = GridDataFactory.fillDefaults();
		gdf.grab(true, false);
		createUsersControl(parent).setLayoutData(gdf.create());

		// The engine viewer shares `_engine_recommendation`, so its total can be shown against the
		// recommended engine count.
		_engine_selections = new EngineSelectionWithTotalViewer(parent, _engine_recommendation);
		_engine_selections.addAssignmentListener(new EngineSelectionListener() {
			public void engineSelectionChanged() { validatePage(); }
		});
		/*
		 * Create the "big" viewer in the middle.
		 */
		final CompositeEngineSelectionViewer table = new CompositeEngineSelectionViewer(_engine_selections.getClientComposite(),
				_manual_engine_section, _cloud_account_section);
		_engine_selections.setClient(table);

		// The same factory is reused: the users row grabs only horizontal space, while the engine
		// viewer also takes the spare height.
		gdf.grab(true,  true);
		gdf.applyTo(_engine_selections.getControl());
		setControl(parent);
	}

	void setConnectivity(final ServerTestConnectivity stc)
	{
		// Passing the same scenario again returns early, so the user's section adjustments are not
		// reset. Because the field starts as null, a first call with null does nothing.
		if (_connectivity == stc) return;

		if (stc != null) {
			/*
			 * Reset to the defaults for the given scenario.
			 */
			_manual_engine_section.setPreference(stc.getInternalEnginePreference());
			_cloud_account_section.setPreference(stc.getCloudEnginePreference());
		}

		/*
		 * Show the sections with the desired behavior.
		 */
		updateExpansion(_manual_engine_section, stc != ServerTestConnectivity.EXTERNAL_TEST);
		updateExpansion(_cloud_account_section, stc == ServerTestConnectivity.EXTERNAL_TEST);
		// The cloud section is hidden for `INTERNAL_RESTRICTED` or when no cloud accounts exist. A
		// null scenario expands the internal section and collapses the cloud one.
		_cloud_account_section.setVisible(stc != ServerTestConnectivity.INTERNAL_RESTRICTED && !_cloud_accounts.isEmpty());

		// Null until `createControl`, so a relayout happens only once the widgets exist.
		if (_engine_selections != null)
			_engine_selections.getClientComposite().layout();

		_connectivity = stc;
	}

	/**
	 * Makes sure the group is at the correct level of expansion.
	 *
	 * @param ess					The engine selection section
	 * @param expand				The value the expansion should be.
	 */
	private void updateExpansion(final EngineSelectionSection ess, final boolean expand)
	{
		ess.setExpanded(expand);
		final EngineSelectionViewer est = ess.getViewer();
		// Before the controls are built there is no viewer and only the expansion state changes. A
		// collapsed section gets zero engines; an expanded one gets the recommended count.
		if (est != null) {
			int engines = 0;
			if (expand)
				engines = _engine_recommendation.getRecommendedLoadEngines();

			/*
			 * Change the number of selections.
			 */
			engines -= est.setSelectionCount(engines);
			validatePage();
		}
	}

	/**
	 * Sets the transaction which is being tested.
	 *
	 * @param txn						The HTTP transaction in question.  Cannot be null.
	 * @param rec_bandwidth				The recorded bandwidth estimate.
	 * @param test_bandwidth			The bandwidth to test with.
	 */
	void setTransaction(final HttpTransaction txn, final RecordedBandwidthEstimator rec_bandwidth, final NetworkSpeedSetting test_bandwidth)
	{
		// Must run before the user recommendation is replaced, because it compares the spinner
		// with the old recommendation.
		final boolean autoset_users = checkAutoSet(_user_selection, _user_recommendation);
		// Duration is estimated at the slower of the assumed cloud engine speed and the test
		// download speed, together with the recorded server bandwidth.
		_estimated_txn_duration_ms = txn.estimateDuration(Math.min(BandwidthTestWizard.ESTIMATED_CLOUD_ENGINE_SPEED_bpS, test_bandwidth.getDownloadSpeedBitsPerSec()),
				rec_bandwidth.getBandwidthFromServerInBitsPerSecond());

		/*
		 * Compute the number of engines needed, assuming each engine can download at ESTIMATED_CLOUD_ENGINE_SPEED_bpS.  There is a
		 * maximum of 9999 engines.
		 */
		int engine_estimate = Math.min((int) Math.ceil(test_bandwidth.getDownloadSpeedBitsPerSec() / BandwidthTestWizard.ESTIMATED_CLOUD_ENGINE_SPEED_bpS), MAX_ENGINES_WITH_CLOUD);
		// The number of responses in flight needed to fill the target speed, doubled and at least
		// one user per engine. For example, 10,000,000 bit/s, 800 ms and 1,000,000 bytes give
		// ceil(2 × 10^7 × 800 / (8000 × 10^6)) = 2.
		int user_estimate = Math.max((int) Math.ceil((2.0*test_bandwidth.getDownloadSpeedBitsPerSec()*_estimated_txn_duration_ms) / (8000.*txn.getMetrics().getResponseSize())), engine_estimate);
		int connection_estimate = 1;

		/*
		 * Users are limited to maxvus; any extra load is spread over more connections per user (at most 100).
		 */
		final int maxvus = getMaxVus();
		// For example, 2500 users with maxvus 1000 gives 2 connections, plus 1 for the remainder,
		// so 3 connections and 1000 users. 150000 users gives 150, which is capped at 100.
		if (user_estimate > maxvus) {
			connection_estimate = user_estimate / maxvus;
			if (connection_estimate >= 100)
				connection_estimate = 100;
			else if (((user_estimate % maxvus) != 0)) {
				/*
				 * There will be remaining users
				 */
				connection_estimate++;
			}
			user_estimate = maxvus;

			/*
			 * The engine estimate can't be larger than the number of users.
			 */
			if (engine_estimate > user_estimate)
				engine_estimate = user_estimate;
		}

		/*
		 * Set this estimate as the new best configuration. <br/>
		 * If we are still an original setting, apply the new one.
		 */
		if (autoset_users)
			_user_selection.setSelection(user_estimate);
		_user_recommendation.setValue(user_estimate);

		if (_connection_selection != null) {
			final int connections_configured = _connection_selection.getSelection();
			// The spinner is updated when it still shows the old recommendation, or when it is
			// below the new estimate.
			if (connections_configured == _connection_recommendation || connections_configured < connection_estimate)
				_connection_selection.setSelection(connection_estimate);
		}
		// Stored only after the comparison above, which needs the previous value.
		_connection_recommendation = connection_estimate;

		// Checked before `setRecommendedEngines` changes the value being compared against.
		final boolean autoset_engines = checkAutoSet(_engine_selections, _engine_recommendation);
		_engine_recommendation.setRecommendedEngines(engine_estimate);
		if (autoset_engines)
			_engine_selections.setSelectionCount(engine_estimate);
	}

	private static boolean checkAutoSet(final Spinner value, final RecommendationMessage message)
	{
		// A null spinner, before `createControl`, yields false, so only the recommendation
		// changes.
		if (value != null && value.getSelection() == message.getValue())
			return true;
		return false;
	}

	private static boolean checkAutoSet(final EngineSelectionViewer value, final EngineCountRecommendation message)
	{
		if (value != null && value.countSelectedEngines() == message.getRecommendedLoadEngines())
			return true;
		return false;
	}

	/**
	 * Makes sure that the page is complete or sets it to not complete.
	 */
	void validatePage()
	{
		boolean complete = (_engine_selections != null && _user_selection != null);
		if (complete) {
			final int engines = countEnginesSelected();
			// At least one engine, and no more engines than users, since each engine needs a user.
			complete = (engines > 0 && engines <= _user_selection.getSelection());
		}
		setPageComplete(complete);
	}

	@Deprecated
	private int countEnginesSelected()
	{
		return _engine_selections.countSelectedEngines();
	}

	/**
	 * Class mimics the data displayed in the recommendation message, and the associated spinner box.
	 *
	 */
	static class RecommendationMessage {
		RecommendationMessage(final String format, final int base_value)
		{
			// The pattern is formatted with one argument, the recommended value, as {0}.
			_format = new MessageFormat(format);
			_recommended_value = base_value;
		}

		public void setValue(final int value)
		{
			_recommended_value = value;
			// Before `createLabel` the value is only stored. Afterwards the parent is laid out
			// again so the label fits its new text.
			if (_label != null) {
				updateText();
				_label.getParent().layout();
			}
		}

		public int getValue()
		{
			return _recommended_value;
		}

		public Control createLabel(final Composite parent)
		{
			_label = new Label(parent, SWT.NONE);
			updateText();
			return _label;
		}

		private void updateText()
		{
			_label.setText(_format.format(new Object[] {_recommended_value}));
		}

		private int _recommended_value;
		private final MessageFormat _format;
		private Label _label;
	}

	public int getConnectionsPerUser()
	{
		// Before `createControl` the connection recommendation is returned instead.
		if (_connection_selection == null)
			return _connection_recommendation;
		return _connection_selection.getSelection();
	}

	public int getUsers()
	{
		if (_user_selection == null)
			return _user_recommendation.getValue();
		return _user_selection.getSelection();
	}

	public long getEstimatedTransactionDurationMs()
	{
		return _estimated_txn_duration_ms;
	}

	EngineAssignmentConfiguration getEngineSelections()
	{
		// Needs the engine viewer built by `createControl`.
		final EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
		_engine_selections.configure(builder);
		return builder.build();
	}

	private static void setOptionalDescription(final EngineSelectionSection section, final String text_key)
	{
		if (TextFactory.isTextExists(text_key))
			section.setDescription(TextFactory.getText(text_key));
	}

	private static final int MAX_ENGINES_WITH_CLOUD = 9999;
	/**
	 * Recommends 500 users until `setTransaction` supplies an estimate.
	 */
	private final RecommendationMessage _user_recommendation = new RecommendationMessage(TextFactory.getText("BandwidthWizard.LoadConfigurationSetupPage.connectionRecommendation"), 500);
	private final EngineCountRecommendation _engine_recommendation = new EngineCountRecommendation();
	private final EngineSelectionSection _manual_engine_section;
	private final EngineSelectionSection _cloud_account_section;

	private int _connection_recommendation = 1;
	private Spinner _user_selection;
	private Spinner _connection_selection;
	private EngineSelectionWithTotalViewer _engine_selections;
	/**
	 * Last scenario applied; null until `setConnectivity` is first called with a value.
	 */
	private ServerTestConnectivity _connectivity;

	final CloudAccountModel _cloud_accounts;
	private long _estimated_txn_duration_ms;

	static final String PROPERTY_NAME = "name";
}
