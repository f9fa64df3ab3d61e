/*
 * Provides the shared editor for a DataCollectionConfiguration: a sample period selector and
 * checkboxes for detailed page durations and individual URL metrics, stacked vertically in a plain
 * composite or a titled group. setConfiguration stores the model and calls refresh to copy its
 * values into the widgets, and commitChanges copies the widget state back. When built with
 * autocommit, the first setConfiguration also attaches listeners that write each checkbox straight
 * to the configuration. Subclasses add further checkboxes through createButton.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.DataCollectionConfiguration;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationSelector;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Common base class for common data collection properties.
 *
 */
public class SimpleDataCollectionModifier<M extends DataCollectionConfiguration> {
	
	protected final Composite _control;
	
	protected final Button _url_metrics;
	protected final Button _detailed_durations;
	protected final DurationSelector _sample_period;
	protected M _configuration;
	protected final boolean _autocommit;
	
	public SimpleDataCollectionModifier(Composite parent, boolean autocommit, String title) {
		// A null title gives a plain composite with no frame or caption.
		if(title==null)
			_control = new Composite(parent, SWT.NONE);
		else {
			Group grp = new Group(parent, SWT.NONE);
			grp.setText(title);
			_control = grp;
		}
		_control.setLayout(new RowLayout(SWT.VERTICAL));	
		_autocommit = autocommit;
		
		// The vertical RowLayout stacks children in creation order: the sample period row, then
		// durations, then URL metrics, then any subclass buttons.
		_sample_period = createSamplePeriod(_control);
		
		_detailed_durations = createButton("Detailed_Page_Durations");
		_url_metrics = createButton("Individual_URL_Metrics");
		
	}

	private static DurationSelector createSamplePeriod(Composite parent) {
		Composite row = new Composite(parent, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.center=true;
		layout.spacing=1;
		row.setLayout(layout);
		Label lbl = new Label(row, SWT.NONE);
		lbl.setText(TextFactory.getText("DataCollectionViewer.sample_period")+" ");
		// Allows units from seconds through minutes, with a scalar of at least 1 and at most three
		// digits.
		DurationSelector selector = new DurationSelector(row, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		selector.setMinimumScalarValue(1);
		selector.setMaxScalarByDigits(3);
		return selector;
	}
	
	protected Button createButton(String key) {
		final Button button = new Button(_control, SWT.CHECK);
		button.setText(TextFactory.getText(key));
		return button;
	}

	protected boolean shouldAttachCommitListeners() {
		// True only for an autocommit editor that has not yet received a configuration, so the
		// listeners are attached once even if setConfiguration is called again.
		if(_autocommit && _configuration==null)
			return true;
		return false;
	}
	
	public void setConfiguration(M configuration) {
		
		// Evaluated before _configuration is assigned, because the check depends on it still being
		// null.
		final boolean attachlisteners = shouldAttachCommitListeners();
		
		_configuration = configuration;
		refresh();
		
		if(attachlisteners) {
			// The listeners read _configuration when an event fires, so they write to whichever
			// configuration was set most recently; the sample period has no such listener and is
			// written only by commitChanges.
			_detailed_durations.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					_configuration.setDetailedPageDurationsEnabled(_detailed_durations.getSelection());
				}
			});
			_url_metrics.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					_configuration.setAllTransactionMetricsEnabled(_url_metrics.getSelection());
				}
			});
		}
	}
	
	public void commitChanges() {
		// Requires a configuration set through setConfiguration, and overwrites all three values
		// from the widgets.
		_configuration.setSampleCollectionPeriod(_sample_period.getSelection());
		_configuration.setAllTransactionMetricsEnabled(_url_metrics.getSelection());
		_configuration.setDetailedPageDurationsEnabled(_detailed_durations.getSelection());
	}
	
	public Control getControl() {
		return _control;
	}
	
	public void refresh() {
		// Also requires a configuration; it replaces whatever the widgets currently show,
		// discarding uncommitted edits.
		_sample_period.setSelection(_configuration.getSampleCollectionPeriod());
		_url_metrics.setSelection(_configuration.isAllTransactionMetricsEnabled());
		_detailed_durations.setSelection(_configuration.isDetailedPageDurationsEnabled());

	}

	
}
