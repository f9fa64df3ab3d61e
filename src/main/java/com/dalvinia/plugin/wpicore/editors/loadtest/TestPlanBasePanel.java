/*
 * Shows a test plan either as a bordered group (the plan's description, an edit button, and
 * read-only planned-duration and peak-user fields) or as a lone edit button. The button opens a
 * resizable dialog that combines a duration panel, a plan editor and a predictive graph. Changes
 * in the duration panel or plan editor go through a wrapping EditPanelUser that rebuilds the plan,
 * retitles the dialog and reruns the simulation feeding the graph. While the dialog is open, the
 * getters read its live panels; otherwise they return the stored results, so a null _window marks
 * the second mode. The graph is only simulated once setProfile has supplied a load profile.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulationRunner;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.util.Duration;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TestPlanBasePanel {

	public enum Style {
		COMPLEX,
		SIMPLE
	};
	
	// Result values, stashed away for later retrieval
	// (editors no longer exist, so panel is working autonomously)
	private Duration _test_duration_result = new Duration(1L, Duration.Unit.HOURS);
	/**
	 * These defaults, with the one-hour duration above, are returned until replaced: the plan and
	 * configuration by setProfile or by OK in the editor, the duration only by OK.
	 */
	private TestDurationConfiguration _test_duration_configuration_result = new FixedDurationConfiguration(); 
	private ISteppedTestPlanFactory _test_plan_result = new LegacyTestPlan();
	
	/**
	 * Clone of the profile given to setProfile and used as the simulation input; updateGraph
	 * writes the current plan and duration configuration into this clone rather than into the
	 * caller's object.
	 */
	private LoadProfile _load_profile;
	/**
	 * Created lazily by updateGraph with the current graph's listener, and dropped by
	 * destroyUIElements so that each new dialog gets a runner bound to its own graph.
	 */
	private TestPlanSimulationRunner _simulation_runner;

	// Components
	private EditPanelUser _user;
	private final Style _style;

	/**
	 * The group in COMPLEX style, the button itself in SIMPLE style; it supplies the shell for the
	 * dialog and the display for posting UI updates.
	 */
	private Control _root_control;

	// Simple controls (description and edit button)
	private Label _description;

	/**
	 * Like _planned_peak_users and _description, this stays null in SIMPLE style, so each write to
	 * these fields checks for null first.
	 */
	private Text _planned_duration;

	private Text _planned_peak_users;

	private Button _edit;

	// Editor components
	private TestPlanPredictiveGraph _test_plan_graph;
	/**
	 * Non-null from activateEditor until the dialog is confirmed, cancelled or closed, when
	 * destroyUIElements sets it back to null.
	 */
	private Dialog _window;
	private TestDurationEditPanel _duration_panel;
	private TestPlanEditPanel _test_plan_edit_panel;

	
	public TestPlanBasePanel(Composite parent, EditPanelUser user, Style style) {
		_user = user;
		_style = style;
		createControl(parent);
	}

	/**
	 * Both styles create _edit, so the editor can be opened from either layout.
	 */
	public Control createControl(Composite parent) {
		switch (_style) {
		case COMPLEX:
			_root_control = createComplexControl(parent);
			break;
		case SIMPLE:
			_root_control = createEditButton(parent);
			break;
		default:
			break;
		}
		return _root_control;
	}

	/**
	 * Two-column grid: the description fills and grabs spare width beside the edit button, then
	 * two label and text rows hold the planned duration and peak users that getListener fills from
	 * simulation results.
	 */
	private Control createComplexControl(Composite parent) {
		Group group = new Group (parent, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		_description = new Label(group, SWT.NONE);
		_description.setLayoutData(new GridData(SWT.FILL,
												SWT.BEGINNING, 
												true, 
												false));
		_edit = (Button) createEditButton(group);
		_edit.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		Label l = new Label (group, SWT.NONE);
		l.setText(TextFactory.getText("TestPlanBasePanel.planned_duration")); //$NON-NLS-1$
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		_planned_duration = new Text (group, SWT.READ_ONLY | SWT.BORDER );
		_planned_duration.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		l = new Label (group, SWT.NONE);
		l.setText(TextFactory.getText("TestPlanBasePanel.planned_peak_users")); //$NON-NLS-1$
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		_planned_peak_users = new Text (group, SWT.READ_ONLY | SWT.BORDER);
		_planned_peak_users.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_root_control = group;
		return getControl();
	}
	private Control createEditButton(Composite parent) {
		_edit = new Button (parent, SWT.PUSH | SWT.FLAT );
		_edit.setText(editText());
		_edit.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				activateEditor();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		return _edit;
	}

	public Control getControl() {
		return _root_control;
	}

	private static String editText() {
		return TextFactory.getText("Edit..."); //$NON-NLS-1$
	}

	/**
	 * Builds a dialog only if none exists, then opens it. Clearing leftovers first drops any old
	 * simulation runner, so updateGraph makes a new one bound to the graph created in
	 * createDialogArea.
	 */
	public void activateEditor(){
		if (_window==null){
			destroyUIElements();
			// The dialog area is built when open() runs below, after _window is assigned, so the
			// change event fired during construction sees a non-null _window and draws the graph.
			_window = new Dialog(_root_control.getShell()) {
				@Override
				protected void setShellStyle(final int newShellStyle) {
					super.setShellStyle(newShellStyle | SWT.RESIZE);
				}

				@Override
				protected Control createDialogArea(Composite parent) {
					Composite c = new Composite (parent, SWT.NONE);
					c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					c.setLayout(new GridLayout(2, false));

					_duration_panel = new TestDurationEditPanel(c, wrapEditPanelUser());
					_duration_panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

					_test_plan_graph = new TestPlanPredictiveGraph(c, wrapEditPanelUser());
					// In the two-column grid the graph takes the second column and spans two rows,
					// leaving the duration panel above the plan editor in the first column;
					// widthHint 400 sets its preferred width.
					GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
					gd.widthHint = 400;
					_test_plan_graph.getControl().setLayoutData(gd);

					_test_plan_edit_panel = new TestPlanEditPanel(c, wrapEditPanelUser());
					_test_plan_edit_panel.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

					_window.getShell().setText(_test_plan_result.toString());
					_test_plan_edit_panel.setTestPlan(_test_plan_result);
					// The duration panel receives a clone rather than the stored configuration
					// object, which only OK replaces, together with the plan's total duration hint
					// in milliseconds.
					_duration_panel.setSelection((TestDurationConfiguration) _test_duration_configuration_result.clone(), _test_plan_result.getTotalDurationHint().toMilliSeconds());
					// Fires one change by hand so that the title and graph reflect the loaded plan
					// as soon as the dialog opens.
					wrapEditPanelUser().handleEvent(EditPanelUser.EventSource.TEST_PLAN);
					return c;
				}
				
				// Closing the window is handled as cancel, so the dialog's edits are discarded.
				@Override
				protected void handleShellCloseEvent(){
					cancelPressed();
				}
				@Override
				protected void okPressed() {
					// A null duration keeps the dialog open and leaves every stored result as it
					// was.
					Duration duration = _duration_panel.getTestDuration();
					if (duration==null){
						return;
					}
					_test_duration_result = duration;
					_test_duration_configuration_result = _duration_panel.getConfiguration();
					_test_plan_result = _test_plan_edit_panel.createTestPlan(_test_duration_result.toMilliSeconds());
					
					// Nulling _window before notifying the user makes later getter calls,
					// including any made from handleEvent, return the results just stored.
					destroyUIElements();
					if (_description!=null)
						_description.setText(_test_plan_result.toString());
					_user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);
					super.okPressed();
				}
				
				@Override
				protected void cancelPressed() {
					destroyUIElements();
					super.cancelPressed();
				}
			};
		}
		_window.open();
	}

	private void destroyUIElements(){
		_duration_panel = null;
		_test_plan_edit_panel = null;
		_test_plan_graph = null;
		_simulation_runner = null;
		_window = null;
	}

	/**
	 * Each call returns a new wrapper that forwards the capability queries to the outer user but
	 * handles change events itself, so edits inside the dialog update its title and graph without
	 * reaching the outer user until OK.
	 */
	private EditPanelUser wrapEditPanelUser(){
		return new EditPanelUser(){
			public boolean isModifiable(){return _user.isModifiable();}
			public boolean hasLegacyHostnameRedirect(){return _user.hasLegacyHostnameRedirect();}
			public void handleEvent(EditPanelUser.EventSource source){
				// TestDurationEditPanel or TestPlanEditPanel has changed.
				Duration duration = _duration_panel.getTestDuration();
				// With a null duration no plan can be built, so the title and graph keep their
				// previous state.
				if (duration==null){
					return;
				}
				ISteppedTestPlanFactory testplan=  _test_plan_edit_panel.createTestPlan(duration.toMilliSeconds());
				if (_window!=null){
					_window.getShell().setText(testplan.toString());
					updateGraph();
				}
			}
		};
	}

	/**
	 * Creates the test plan from the open editor, or a copy of the stored result when no editor is open.
	 */
	public ISteppedTestPlanFactory createTestPlan() {
		if (_window==null){
			return (ISteppedTestPlanFactory) _test_plan_result.clone();
		}
		return _test_plan_edit_panel.createTestPlan(getTestDuration().toMilliSeconds());
	}

	public Duration getTestDuration(){
		if (_window==null){
			return  _test_duration_result;
		}
		return _duration_panel.getTestDuration();
	}

	/**
	 * Passes live progress to the duration panel while the dialog is open and its panel is
	 * undisposed, and to the simulation runner if one exists; each part is skipped when its target
	 * is absent.
	 */
	public void setInflightStatus(long milliseconds, long extant_users){
		if (_window!=null){
			if (!_duration_panel.isDisposed()){
				_duration_panel.setInflightStatus(milliseconds, extant_users);
			}
		}
		if (_simulation_runner!=null){
			_simulation_runner.setInflightStatus(milliseconds, extant_users);
		}
	}

	/**
	 * Loads the entire profile.
	 * @param profile
	 */
	public void setProfile(LoadProfile profile){
		try {
			_load_profile = (LoadProfile) profile.clone();
		} catch (CloneNotSupportedException e) {
			Debug.log.out("TestPlanBasePanel - ", e);
			_load_profile = null;
		}

		// A null duration configuration in the profile keeps the previous one, whereas the
		// profile's plan is always taken over.
		ISteppedTestPlanFactory test_plan = _load_profile.getTestPlan();
		TestDurationConfiguration duration_config = _load_profile.getTestDurationConfiguration();
		if (duration_config!=null){
			_test_duration_configuration_result = duration_config;
		}
		_test_plan_result = test_plan;
		// With the dialog open, its panels are reloaded from the new profile; otherwise only the
		// stored results and description change.
		if (_window!=null){
			_test_plan_edit_panel.setTestPlan(test_plan);
			_duration_panel.setSelection(_test_duration_configuration_result, test_plan.getTotalDurationHint().toMilliSeconds());
		}
		if (_description!=null)
			_description.setText(test_plan.toString());
		if (_window!=null)
			_window.getShell().setText(test_plan.toString());

		updateGraph();
	}

	/**
	 * The guards make this a no-op outside an open dialog or before setProfile. Inside a dialog,
	 * the plan and configuration are read from the live panels, because _window is non-null.
	 */
	private void updateGraph() {
		if (_test_plan_graph==null){
			return;
		}
		if (_load_profile==null){
			return;
		}
		if (_simulation_runner==null){
			_simulation_runner = new TestPlanSimulationRunner();
			_simulation_runner.addListener(_test_plan_graph.getListener());
		}
		_load_profile.setTestPlan(createTestPlan());
		_load_profile.setTestDurationConfiguration(getTestDurationConfiguration());
		_simulation_runner.setTestPlan(_load_profile, true, null); 	// triggers calculation and (via listener) plotting of new graph result
	}

	public TestDurationConfiguration getTestDurationConfiguration(){
		if (_window==null){
			return  _test_duration_configuration_result;
		}
		return _duration_panel.getConfiguration();
	}

	/**
	 * Returns a new listener on each call. It forwards results to the dialog's graph when one
	 * exists, and it posts the peak-user count and elapsed time into the read-only fields with
	 * asyncExec, so those writes run on the UI thread whichever thread delivers the result.
	 */
	public TestPlanSimulationRunner.SimulationResultListener getListener(){
		return new TestPlanSimulationRunner.SimulationResultListener(){

			@Override
			public void resultAvailable(final TestPlanSimulator simulator, final SimpleChart chart) {
				if (_root_control.isDisposed()){
					return;
				}
				if (_test_plan_graph!=null){
					if (!_test_plan_graph.getControl().isDisposed()){
						_test_plan_graph.getListener().resultAvailable(simulator, chart);// intermediary to the graph.
					}
				}	
				
				_root_control.getDisplay().asyncExec(new Runnable(){

					@Override
					public void run() {
						
						// update description of planned peak users and planned length of test
						if (_planned_peak_users!=null){
							_planned_peak_users.setText(Long.toString(simulator.getMaxUsers()));
						}
						if (_planned_duration!=null){
							// Shows the simulated plan's elapsed time as the planned duration.
							_planned_duration.setText(DateUtil.toDurationString(simulator.getElapsedTime(), 3));
						}
						
					}
				});
			
			}

			@Override
			public void clearResult() {	
				if (_root_control.isDisposed()){
					return;
				}
				if (_test_plan_graph!=null){
					if (!_test_plan_graph.getControl().isDisposed()){
						_test_plan_graph.getListener().clearResult();// intermediary to the graph.
					}
				}	

				_root_control.getDisplay().asyncExec(new Runnable(){
					
					@Override
					public void run() {
						// Disposal is checked here because the widgets may be gone by the time the
						// posted runnable runs.
						if (_planned_peak_users!=null && !_planned_peak_users.isDisposed()){
							_planned_peak_users.setText("");
						}
						if (_planned_duration!=null && !_planned_duration.isDisposed()){
							_planned_duration.setText("");
						}
					}
				});			
			}

		};
	}

}
