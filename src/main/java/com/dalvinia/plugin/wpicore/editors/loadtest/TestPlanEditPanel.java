/*
 * Lets the user pick one of four ramp shapes with radio buttons and edit it in the matching ramp
 * editor; a stack layout keeps only the selected editor visible. Selector button i and editor i
 * share an index: 0 constant, 1 linear, 2 stepped, 3 exponential. Switching type shows and loads
 * that editor and notifies the user. createTestPlan asks the selected editor to build the plan,
 * and setTestPlan switches to whichever editor accepts an existing plan.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class TestPlanEditPanel {

	private Control _root_control;

	private EditPanelUser _user;
	
	// components for the multi-plan GUI
	// Only one is onscreen at any one time, according to which
	// button in _testplan_selectors is active.
	private Composite _planwise_editor;
	/**
	 * Parallel to _testplan_selectors: one index picks both a button and its editor, so the two
	 * arrays must keep the same order.
	 */
	private AbstractRampEditor[] _ramp_editors;
	private AbstractRampEditor _constant_ramp_editor;
	private AbstractRampEditor _linear_ramp_editor;
	private AbstractRampEditor _stepped_ramp_editor;
	private AbstractRampEditor _exponential_ramp_editor;
	private StackLayout _stack;
	private Button _testplan_constant;
	private Button _testplan_linear;
	private Button _testplan_stepped;
	private Button _testplan_exponential;

	private Button[] _testplan_selectors;
	
	public TestPlanEditPanel(Composite parent, EditPanelUser user){
		_user= user;
		createControl(parent);
	}

	public Control createControl(Composite parent) {
		// The parameter is replaced by a new one-column wrapper that becomes the root, holding the
		// type selector above the editor stack.
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));
		
		Group group = new Group(parent, SWT.NONE);
		group.setText(TextFactory.getText("TestPlanEditPanel.selector_title"));
		group.setLayout(new GridLayout(1, false) );
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		// button group: selection of test plan type
		_testplan_constant = new Button(group, SWT.RADIO);
		_testplan_constant.setText(TextFactory.getText("TestPlanEditPanel.constant"));
		_testplan_constant.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		_testplan_linear = new Button(group, SWT.RADIO);
		_testplan_linear.setText(TextFactory.getText("TestPlanEditPanel.linear"));
		_testplan_linear.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		_testplan_stepped = new Button(group, SWT.RADIO);
		_testplan_stepped.setText(TextFactory.getText("TestPlanEditPanel.stepped"));
		_testplan_stepped.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		_testplan_exponential = new Button(group, SWT.RADIO);
		_testplan_exponential.setText(TextFactory.getText("TestPlanEditPanel.exponential"));
		_testplan_exponential.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		// Constant is preselected to match the stack's initial top control, so getCurrentEditor
		// has a selected radio to find.
		_testplan_constant.setSelection(true);
		_testplan_constant.addSelectionListener(createTestPlanTypeSelectionListener(0));
		_testplan_linear.addSelectionListener(createTestPlanTypeSelectionListener(1));
		_testplan_stepped.addSelectionListener(createTestPlanTypeSelectionListener(2));
		_testplan_exponential.addSelectionListener(createTestPlanTypeSelectionListener(3));
		_testplan_selectors = new Button[]{
				_testplan_constant, 
				_testplan_linear, 
				_testplan_stepped, 
				_testplan_exponential
		};
		
		// create one editor for each plan type. Show only one.
		_planwise_editor = new Composite(parent, SWT.NONE);
		_planwise_editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_stack = new StackLayout();
		_planwise_editor.setLayout(_stack);
		_constant_ramp_editor = new ConstantRampEditor(_planwise_editor, _user);
		_linear_ramp_editor = new LinearRampEditor(_planwise_editor, _user);
		_stepped_ramp_editor = new SteppedRampEditor(_planwise_editor, false, _user);
		// The exponential plan reuses the stepped editor, told apart by the true flag.
		_exponential_ramp_editor = new SteppedRampEditor(_planwise_editor, true, _user);
		_ramp_editors = new AbstractRampEditor[]{
				_constant_ramp_editor,
				_linear_ramp_editor,
				_stepped_ramp_editor,
				_exponential_ramp_editor
		};
		_stack.topControl = _constant_ramp_editor.getControl();

		_root_control = parent;
		return getControl();
	}
	
	private SelectionListener createTestPlanTypeSelectionListener(final int i){
		return new SelectionListener(){
			
			// SWT also sends a selection event to the radio being deselected; the check lets only
			// the newly selected one switch editors, while the user is notified on both events.
			public void widgetSelected(SelectionEvent e) {
				if (_testplan_selectors[i].getSelection()){
					setCurrentEditor(i);
				}
				_user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		};
	}
	
	/**
	 * Sets every radio explicitly, because a programmatic setSelection does not clear the other
	 * radios. It then shows and loads editor n and lays out the stack again so the new top control
	 * appears.
	 */
	private void setCurrentEditor(int n){
		for (int i=0;i<_testplan_selectors.length;i++){
			_testplan_selectors[i].setSelection(i==n);
		}
		_stack.topControl = _ramp_editors[n].getControl();
		_ramp_editors[n].load();
		_planwise_editor.layout();
	}
	
	/**
	 * Returns the editor at the first selected radio's index; with no radio selected it throws a
	 * NullPointerException.
	 */
	private AbstractRampEditor getCurrentEditor(){
		for (int i=0;i<_testplan_selectors.length;i++){
			if (_testplan_selectors[i].getSelection()){
				return _ramp_editors[i];
			}
		}
		throw new NullPointerException("_testplan_combo selection");
	}

	public Control getControl() {
		return _root_control;
	}
		

	public ISteppedTestPlanFactory createTestPlan(long loadtest_milliseconds)  {
		return getCurrentEditor().createTestPlan(loadtest_milliseconds);
	}

	/**
	 * Tries the editors in the order linear, constant, stepped, exponential and switches to the
	 * first whose import accepts the plan; if none accepts, the current type and editor stay as
	 * they were.
	 */
	public void setTestPlan(ISteppedTestPlanFactory factory){
		// This code could be refactored to consult each editor via a common interface.
		if (_linear_ramp_editor.importTestPlan(factory)){// check whether this type of ramp can accept this config
			setCurrentEditor(1);
		}
		else if (_constant_ramp_editor.importTestPlan(factory)){
			setCurrentEditor(0);
		}	
		else if (_stepped_ramp_editor.importTestPlan(factory)){
			setCurrentEditor(2);
		}
		else if (_exponential_ramp_editor.importTestPlan(factory)){
			setCurrentEditor(3);
		}
	}
}
