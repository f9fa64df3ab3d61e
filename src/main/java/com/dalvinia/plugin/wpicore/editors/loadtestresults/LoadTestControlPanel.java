/*
 * Builds a compact bar of pause and stop controls for a running load test and keeps it in step
 * with the load test controller. The pause toggle and the duration widget share one handler. That
 * handler pushes a pause length, or zero to resume, into the active stepped harness and stores the
 * chosen duration as the default. A lazily created process listener, registered when the bar is
 * built, re-reads the harness state on each controller event and posts widget updates to the
 * display thread. It also attaches a second listener to the harness that shows how long the
 * current paused step has lasted, and the dispose listener removes both.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ILiveTestPlanListener;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class LoadTestControlPanel {

	/* UI support */
	private Composite _control_bar;
	/**
	 * Holds the pause length the toggle applies; the live-plan listener also feeds it the elapsed
	 * time of a paused step through setInflightDuration.
	 */
	private DurationWidget _pause_duration;
	private Button _pause_button;
	private Button _stop_button;
	/**
	 * Created once by getProcessListener and reused, so the instance added to the controller is
	 * the same one the dispose listener removes.
	 */
	private iProcessListener _process_listener;
	/**
	 * Same lazy single instance for the harness, so the removeListener call on dispose matches
	 * what the process listener registered.
	 */
	private ILiveTestPlanListener _test_plan_listener;

	/**
	 * Passed to the duration widget when it is created and fixed for the panel's lifetime.
	 */
	private final boolean _show_inflight_pause_durations;

	public LoadTestControlPanel(boolean show_inflight_pause_durations) {
		_show_inflight_pause_durations = show_inflight_pause_durations;
	}

	/**
	 * Must run before any handler or listener fires, because it assigns the widget fields they
	 * dereference; returns the bar so the caller can place it.
	 */
	public Control createControl(Composite parent) {
		_control_bar = new Composite(parent, SWT.NONE);
		// Four columns hold the label, duration widget, pause toggle and stop button in one row.
		GridLayout layout = new GridLayout(4, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		_control_bar.setLayout(layout);
		_control_bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label pause_for = new Label(_control_bar, SWT.NONE);
		pause_for.setText(TextFactory.getText("LoadTestStatus.pause_for"));
		_pause_duration = new DurationWidget(_control_bar, SWT.NONE, _show_inflight_pause_durations,
				                             EnumSet.of(Duration.Unit.MINUTES));
		_pause_duration.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		_pause_duration.setSelection(Duration.millisecondsToDuration(120*1000));
		_pause_duration.setMinimumScalarValue(1);
		// The default stored in SystemProperties is applied last, so it is what the widget shows;
		// handlePause writes it back each time a pause starts.
		_pause_duration.setSelection(SystemProperties.getInstance().getPauseDuration());
		_pause_button = new Button(_control_bar, SWT.TOGGLE | SWT.FLAT);
		_pause_button.setImage(WPImageCache.getInstance().getImage("24x24/replay-pause.png"));
		_pause_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// Enabled only when the current plan can be paused step by step; the process listener
		// re-evaluates this on later controller events.
		_pause_button.setEnabled(LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness);

		_stop_button = new Button(_control_bar, SWT.PUSH | SWT.FLAT);
		_stop_button.setImage(WPImageCache.getInstance().getImage("24x24/replay-stop.png"));
		_stop_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		_stop_button.setEnabled(LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness);

		/* connect the UI */
		_pause_button.addSelectionListener(getPauseHandler());
		// Changing the duration while the toggle is down re-applies the pause with the new length,
		// because the handler reads both widgets each time.
		_pause_duration.addSelectionListener(getPauseHandler());
		_stop_button.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				StopAction.doStop();
			}
		});

		/* Listen for changes to the load test status for pause/stop */
		LoadtestController.getInstance().addListener(getProcessListener());

		_control_bar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// getProcessListener returns the cached instance, so this removes exactly the
				// listener added in createControl.
				LoadtestController.getInstance().removeListener(getProcessListener());
				// Only a stepped harness carries the live-plan listener, so other plans need no
				// cleanup here.
				if(LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness) {
					SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
					harness.removeListener(getLiveTestPlanListener());
				}
			}
		});
		return _control_bar;
	}

	/** 
	 * @return an object that will handle the Pause button's semantics when clicked
	 */
	private SelectionListener getPauseHandler() {
		// Default selection is routed to the same logic as a normal selection, so either event on
		// the toggle or the duration widget applies the pause.
		return new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				handlePause();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				handlePause();
			}
		};
	}

	/**
	 * Does nothing unless the active plan is a SteppedLiveTestPlanHarness.
	 */
	private void handlePause() {
		// The plan is looked up on each event, so the handler always acts on whatever plan the
		// controller reports at that moment.
		Object plan = LoadtestController.getInstance().getActiveTestPlan();
		if(!(plan instanceof SteppedLiveTestPlanHarness)) {
			return;
		}
		SteppedLiveTestPlanHarness harness = 
			(SteppedLiveTestPlanHarness)plan;

		// The toggle decides the mode: pressed with a 2-minute duration calls setPaused(120000)
		// and saves that duration as the default; released calls setPaused(0), which the process
		// listener reads back as not paused since it treats only values above zero as paused.
		if(_pause_button.getSelection()) {
			/* if we're toggled, go into paused mode */
			harness.setPaused(_pause_duration.getSelection().toMilliSeconds());
			SystemProperties.getInstance().setPauseDuration(_pause_duration.getSelection());
		} else {
			/* if we're un-toggled, go into normal mode */
			harness.setPaused(0);
		}
	}

	/* Listeners */
	public iProcessListener getProcessListener() {
		if(_process_listener==null) {
			_process_listener = new iProcessListener() {
				public void update(final ProcessEvent t) {
					if(LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness) {
						SteppedLiveTestPlanHarness harness = 
							(SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();

						// Each controller event attaches the cached live-plan listener to the
						// current harness, so a harness that becomes active after the bar was
						// built still reports step progress.
						harness.addListener(getLiveTestPlanListener());
					}

					/* if we're already running, this may well be pointless, but it doesn't hurt to check */
					if(_pause_button!=null && !_pause_button.isDisposed()) {
						// SWT widgets may only be changed on the display thread, so the update is
						// posted there; the event parameter is final so the runnable can read its
						// type.
						_pause_button.getDisplay().asyncExec(new Runnable() {
							public void run() {
								/* deal with the visibility */
								_control_bar.setVisible(t.getType()==1);

								/* deal with the pause button state */
								if(LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness) {
									SteppedLiveTestPlanHarness harness = 
										(SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
	
									_pause_button.setEnabled(true);
									_stop_button.setEnabled(true);

									// A positive value means paused: the toggle is pressed and the
									// widget is set to that length; at zero the toggle is released
									// and the widget keeps its previous duration.
									long pause = harness.getPaused();
									_pause_button.setSelection(pause>0);
									if(pause>0) {
										_pause_duration.setSelection(Duration.millisecondsToDuration(pause));
									}
								} else {
									_pause_button.setEnabled(false);
									_stop_button.setEnabled(false);
									// Clears any in-flight readout when no stepped plan is active.
									_pause_duration.setInflightDuration(null);
								}
							}
						});
					}
				}
			};
		}
		return _process_listener;
	}

	private ILiveTestPlanListener getLiveTestPlanListener() {
		if(_test_plan_listener==null) {
			_test_plan_listener = new ILiveTestPlanListener() {
				public void testPlanStepProgress(final EventType type, final IHumanReadableTestPlanStep step) {
					/* we only care about the in-progress (active) step */
					if(type!=EventType.STEP_IN_PROGRESS) {
						return;
					}

					// Skips posting work for a disposed widget, whose getDisplay call would fail.
					if(!_pause_duration.isDisposed()) {
						_pause_duration.getDisplay().asyncExec(new Runnable() {
							public void run() {
								// The paused time is the controller's elapsed time minus the
								// step's start, e.g. 300000 − 240000 gives a 60000 ms readout; a
								// step that is not paused clears the readout instead.
								if(!step.isPaused()) {
									_pause_duration.setInflightDuration(null);
								} else {
									long current_time = LoadtestController.getInstance().getElapsedTime();
									long step_began = step.getStartTimeMillis();
									_pause_duration.setInflightDuration(Duration.millisecondsToDuration(current_time-step_began));
								}
							}
						});
					}
				}
			};
		}
		return _test_plan_listener;
	}
}
