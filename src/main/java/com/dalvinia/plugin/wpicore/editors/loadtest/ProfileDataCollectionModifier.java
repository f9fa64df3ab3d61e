/*
 * Extends the shared data collection editor with a bandwidth-only checkbox bound to the metrics of
 * a profile configuration. Checking it affects the URL-metrics and detailed-durations checkboxes
 * through ExclusiveButtonSelection. refresh loads the flag and commitChanges writes it, signals
 * metricsChanged, then commits the inherited fields.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.datamodel.metrics.loadtest.settings.ProfileDataCollectionConfigurationAdapter;
import com.dalvinia.swt.events.ExclusiveButtonSelection;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ProfileDataCollectionModifier extends SimpleProfileDataCollectionModifier<ProfileDataCollectionConfigurationAdapter> {

	private final Button _bandwidth_only;
	
	public ProfileDataCollectionModifier(Composite parent, String title) {
		// Passing autocommit false means no commit listeners are attached, so changes reach the
		// configuration only through commitChanges.
		super(parent, false, title);
		
		_bandwidth_only = createButton("ProfileDataCollectionModifier.bandwidth_only");
		
		_bandwidth_only.addSelectionListener(new ExclusiveButtonSelection(_url_metrics, false));
		_bandwidth_only.addSelectionListener(new ExclusiveButtonSelection(_detailed_durations, false));
		
	}
	
	@Override
	public void refresh() {
		super.refresh();
		
		_bandwidth_only.setSelection(_configuration.getMetrics().isBandwidthMetricsOnly());
	}

	@Override
	public void commitChanges() {
		_configuration.getMetrics().setBandwidthMetricsOnly(_bandwidth_only.getSelection());
		_configuration.metricsChanged();
		super.commitChanges();
	}

	
}
