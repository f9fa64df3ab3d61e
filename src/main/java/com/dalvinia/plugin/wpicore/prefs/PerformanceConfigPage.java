/*
 * Edits three defaults held in SystemProperties: the page duration goal, the transaction duration
 * goal and the page failure rate goal. createContents reads the stored values into the widgets,
 * and widgetSelected keeps each duration widget enabled only while its checkbox is ticked.
 * performOk writes the values back, storing -1 for a disabled goal, and records each applied
 * duration in the goal class's static LAST_ENTERED. createContents must run before performOk or
 * widgetSelected, because it creates every field they read.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.performance.FailureRateGoalEditor;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 
 * used for transaction/page based goal settings
 *
 */
public class PerformanceConfigPage extends PreferencePage  
				  implements IWorkbenchPreferencePage, SelectionListener {

	/**
	 * Each checkbox decides whether its duration goal applies; unticked means the goal is saved as
	 * -1 and its widget is disabled.
	 */
	private Button _apply_page_durations, _apply_txn_durations;
	private DurationWidget _default_page_duration, _default_txn_duration;
	
	/**
	 * Wraps its own controls for the failure rate; performOk reads its goal back with
	 * getFailureRateGoal.
	 */
	private FailureRateGoalEditor _failure_rate;
	
	public PerformanceConfigPage(){
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// With Restore Defaults and Apply hidden, values are saved only through performOk.
		noDefaultAndApplyButton();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		
		Group page_duration_group = new Group(body, SWT.NONE);
		page_duration_group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		page_duration_group.setText(TextFactory.getText("Page_Duration"));
		page_duration_group.setLayout(new GridLayout(2, false));
		
		_apply_page_durations = new Button(page_duration_group, SWT.CHECK);
		_apply_page_durations.setText(TextFactory.getText("PerformanceConfigPage.page_duration_prompt"));
		_apply_page_durations.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
		_apply_page_durations.addSelectionListener(this);
		
		_default_page_duration = new DurationWidget(page_duration_group, SWT.NONE, 
				EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		_default_page_duration.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
		
		/* default to apply_page_durations to false and set the value */
		int default_value = SystemProperties.getInstance().getDefaultPageDurationGoal();
		
		// A negative stored goal means the page goal is off, but the widget still gets a value so
		// ticking the box shows something useful: LAST_ENTERED if positive, for example 2500
		// milliseconds, otherwise 1 second.
		if (default_value < 0L){
			_apply_page_durations.setSelection(false);
			_default_page_duration.setEnabled(false);
			
			if (PageDurationGoal.LAST_ENTERED > 0){
				_default_page_duration.setSelection(Duration.millisecondsToDuration(PageDurationGoal.LAST_ENTERED));
			} else {
				_default_page_duration.setSelection(new Duration(1L, Duration.Unit.SECONDS));
			}
			
		} else {
			// A stored value of 0 lands here too, so the box is ticked and the widget shows a zero
			// duration.
			_apply_page_durations.setSelection(true);
			_default_page_duration.setEnabled(true);
			_default_page_duration.setSelection(Duration.millisecondsToDuration(default_value));
		}
		
		Group txn_duration_group = new Group(body, SWT.NONE);
		txn_duration_group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		txn_duration_group.setText(TextFactory.getText("Transaction_Duration"));
		txn_duration_group.setLayout(new GridLayout(2, false));
		
		_apply_txn_durations = new Button(txn_duration_group, SWT.CHECK);
		_apply_txn_durations.setText(TextFactory.getText("PerformanceConfigPage.txn_duration_prompt"));
		_apply_txn_durations.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
		_apply_txn_durations.addSelectionListener(this);
		
		_default_txn_duration = new DurationWidget(txn_duration_group, SWT.NONE, 
				EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		_default_txn_duration.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
		
		/* default to apply_txn_durations to false and set the value */
		default_value = SystemProperties.getInstance().getDefaultTransactionDurationGoal();
		
		// Same rule as for pages: below zero is off, and the widget shows
		// TransactionDurationGoal.LAST_ENTERED or 1 second.
		if (default_value < 0L){
			_apply_txn_durations.setSelection(false);
			_default_txn_duration.setEnabled(false);
			
			if (TransactionDurationGoal.LAST_ENTERED > 0){
				_default_txn_duration.setSelection(Duration.millisecondsToDuration(TransactionDurationGoal.LAST_ENTERED));
			} else {
				_default_txn_duration.setSelection(new Duration(1L, Duration.Unit.SECONDS));
			}
		} else {
			_apply_txn_durations.setSelection(true);
			_default_txn_duration.setEnabled(true);
			_default_txn_duration.setSelection(Duration.millisecondsToDuration(default_value));
		}
		
		/***
		 *  failure rate
		 */
		_failure_rate = new FailureRateGoalEditor(body, 
				TextFactory.getText("Page_Failure_Rate"), 
				TextFactory.getText("PerformanceConfigPage.failure_rate_prompt")); 
		// Only the layout is set here; the editor sets up its own initial state.
		_failure_rate.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		return body;
	}
	
	public boolean performOk(){
		if (_apply_page_durations.getSelection()){
			// The duration is stored as int milliseconds, so 2 seconds becomes 2000.
			int goal = (int)_default_page_duration.getSelection().toMilliSeconds(); 
			SystemProperties.getInstance().setDefaultPageDurationGoal(goal);
			// LAST_ENTERED changes only when the goal is applied, so unticking later still leaves
			// this value for the widget the next time the page opens.
			PageDurationGoal.LAST_ENTERED = goal;
		} else {
			// -1 matches the below-zero test in createContents, which reads it back as unticked.
			SystemProperties.getInstance().setDefaultPageDurationGoal(-1);
		}
		
		if (_apply_txn_durations.getSelection()){
			int goal = (int)_default_txn_duration.getSelection().toMilliSeconds(); 
			SystemProperties.getInstance().setDefaultTransactionDurationGoal(goal);
			TransactionDurationGoal.LAST_ENTERED = goal;
		} else {
			SystemProperties.getInstance().setDefaultTransactionDurationGoal(-1);
		}
		
		FailureRateGoal failurerate = _failure_rate.getFailureRateGoal();
		// -1 is saved when the editor returns no goal; otherwise the max rate is scaled by 100, so
		// 0.05 is saved as 5.0.
		float failpct = -1.0f;
		if (failurerate != null){
			failpct = failurerate.getMaxRate() * 100f;
		}
		SystemProperties.getInstance().setDefaultPageFailureRateGoal(failpct);
		
		// Returning true lets the dialog close; no input here is rejected.
		return true;
	}
	
	/**
	 * Default selection (such as Enter) needs no handling for checkboxes.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		// Both checkboxes share this listener, so the source is compared by identity to pick which
		// widget to enable or disable.
		if (e.getSource() == _apply_page_durations){
			_default_page_duration.setEnabled(_apply_page_durations.getSelection());
		} else if (e.getSource() == _apply_txn_durations){
			_default_txn_duration.setEnabled(_apply_txn_durations.getSelection());
		}
	}
}
