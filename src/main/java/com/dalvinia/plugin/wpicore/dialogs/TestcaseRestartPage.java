/*
 * Builds the virtual-user loop settings page for one HTTP test case and writes the chosen settings
 * back through a compound command. createContents reads the test case once to seed two page-choice
 * groups (where to restart, where to stop), a nested loop-exit panel, user-state reset radios and
 * a dataset auto-config checkbox. Radio and combo selections go to widgetSelected, which enables
 * or disables the matching combo and then calls validatePageSelections; that method shows a
 * warning and reports to the ValidationListener. okPressed reads the widgets and runs the
 * commands, so it depends on createContents having built them first.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.command.Command;
import com.webperfcenter.command.CompoundCommand;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.command.AdjustDataSetLifespanCommand;
import com.webperfcenter.trainer.command.TestCaseConfigurationCommand;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.tcloops.FixedIterationLoopCondition;
import com.webperfcenter.trainer.model.tcloops.LoopExitCondition;
import com.webperfcenter.trainer.model.tcloops.LoopForTestDurationCondition;
import com.webperfcenter.trainer.model.tcloops.UserVariableExitCondition;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ValidationListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A page that allows configuration of virtual user loops and restarts
 */
class TestcaseRestartPage extends PreferencePage implements
        IWorkbenchPreferencePage, SelectionListener {
    /**
     * Keeps the repository, test case and listener for later use by createContents and okPressed;
     * the page uses the plugin's preference store, and its default and apply buttons are turned
     * off.
     */
    public TestcaseRestartPage(Repository repository,
            HTTPTestCase testcase, ValidationListener listener) {
        _listener = listener;
        _testcase = testcase;
        _repository = repository;
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png")); //$NON-NLS-1$
        noDefaultAndApplyButton();
    }
    
    /**
     * Builds the page's controls by calling the JFace createControl, which in turn calls
     * createContents, and then returns the resulting top-level control.
     */
    public Control initialLayout(Composite parent) {
        super.createControl(parent);
        return super.getControl();
    }

    /**
     * our parental context forces us to ignore the workbench param
     */
    public void init(IWorkbench workbench) {
    }

    /**
     * Lays out every group in one column; each group's widgets take their starting state from the
     * test case, and listeners are attached as the widgets are built.
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        body.setLayout(new GridLayout(1, false));
        // Stores the page on the body composite so that code holding only the widget can reach the
        // page.
        body.setData(this);
        
        // With no test case only the empty body is built, so none of the widget fields are set and
        // okPressed returns early.
        if(_testcase == null) {
            return super.getControl();
        }

        Label topLabel = new Label(body, SWT.NONE);
        topLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        topLabel.setText(TextFactory.getText("TestcaseRestartPage.description") + " " +
                (_testcase == null ? "invalid testcase" : _testcase.getName()));
        // This layout is used only by the restart group and gives it a 5 pixel gap above.
        GridData gd = new GridData(SWT.BEGINNING, SWT.TOP, true, false);
        gd.verticalIndent = 5;

        Group restart_button_area = new Group(body, SWT.NONE);
        restart_button_area.setLayout(new GridLayout(2, false));
        restart_button_area.setText(TextFactory.getText("TestcaseRestartPage.restart_header"));
        restart_button_area.setLayoutData(gd);
        _restart_beginning = new Button(restart_button_area, SWT.RADIO);
        _restart_beginning.setText(TextFactory.getText("Beginning"));
        // The two restart radios are complementary: "Beginning" is selected exactly when the test
        // case does not override the restart page.
        _restart_beginning.setSelection(!_testcase.isOverrideRestartPage());
        _restart_beginning.setLayoutData(new GridData(
                SWT.BEGINNING, GridData.CENTER, false, false, /* hspan */ 2, /* vspan */1));
        _restart_beginning.addSelectionListener(this);
        _restart_page = new Button(restart_button_area, SWT.RADIO);
        _restart_page.setText(TextFactory.getText("Web_Page"));
        _restart_page.setSelection(_testcase.isOverrideRestartPage());
        _restart_page.addSelectionListener(this);
        // Choosing a page only makes sense when the test case has child pages, so with zero pages
        // this radio stays disabled.
        _restart_page.setEnabled(_testcase.getCompositeSize() > 0);
        _restart_page.setLayoutData(new GridData(
                SWT.BEGINNING, GridData.CENTER, false, false, /* hspan */ 1, /* vspan */1));
        _restart_page_choice = new Combo(restart_button_area, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        // The combo is active only if its radio can be used and is already selected; after that,
        // widgetSelected keeps the two in step.
        _restart_page_choice.setEnabled(_restart_page.isEnabled() && _restart_page.getSelection());
        // Combo items follow the order of the test case's child pages, so a combo index is also a
        // page index.
        Enumeration pages = _testcase.getChildren();
        while (pages.hasMoreElements()) {
            _restart_page_choice.add(_testcase.getTitle(
                    (WebPage) pages.nextElement()));
        }
        // The stored index is applied only if it falls inside the list. For example, index 4 with
        // three pages leaves no item selected, and getSelectionIndex then returns -1.
        int index = _testcase.getRestartPageIndex();
        if(index >= 0 && index < _restart_page_choice.getItemCount()) {
            _restart_page_choice.select(_testcase.getRestartPageIndex());
        }
        _restart_page_choice.setLayoutData(new GridData(
                SWT.FILL, GridData.CENTER, true, false, /* hspan */ 1, /* vspan */1));
        _restart_page_choice.addSelectionListener(this);

        Group runto_button_area = new Group(body, SWT.NONE);
        runto_button_area.setLayout(new GridLayout(2, false));
        runto_button_area.setText(TextFactory.getText("TestcaseRestartPage.runto_header"));
        runto_button_area.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
        _runto_end = new Button(runto_button_area, SWT.RADIO);
        _runto_end.setText(TextFactory.getText("End"));
        _runto_end.setSelection(!_testcase.isOverrideRuntoPage());
        _runto_end.setLayoutData(new GridData(
                SWT.BEGINNING, GridData.CENTER, false, false, /* hspan */ 2, /* vspan */1));
        _runto_end.addSelectionListener(this);
        _runto_page = new Button(runto_button_area, SWT.RADIO);
        _runto_page.setText(TextFactory.getText("Web_Page"));
        _runto_page.setSelection(_testcase.isOverrideRuntoPage());
        _runto_page.addSelectionListener(this);
        _runto_page.setEnabled(_testcase.getCompositeSize() > 0);
        _runto_page.setLayoutData(new GridData(
                SWT.BEGINNING, GridData.CENTER, false, false, /* hspan */ 1, /* vspan */1));
        _runto_page_choice = new Combo(runto_button_area, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        _runto_page_choice.setEnabled(_runto_page.isEnabled() && _runto_page.getSelection());
        // Restarts the enumeration so the run-to combo gets its own full copy of the page titles,
        // in the same order.
        pages = _testcase.getChildren();
        while (pages.hasMoreElements()) {
            _runto_page_choice.add(_testcase.getTitle(
                    (WebPage) pages.nextElement()));
        }
        index = _testcase.getRuntoPageIndex();
        if(index >= 0 && index < _runto_page_choice.getItemCount()) {
            _runto_page_choice.select(_testcase.getRuntoPageIndex());
        }
        _runto_page_choice.setLayoutData(new GridData(
                SWT.FILL, GridData.CENTER, true, false, /* hspan */ 1, /* vspan */1));
        _runto_page_choice.addSelectionListener(this);
        
        // test case loop exit configuration panel
        _loop_exit_configuration = new LoopExitConfigurationPanel(body);
        // Shows the test case's current exit condition before the enabler below decides whether
        // the panel can be edited.
        _loop_exit_configuration.setSelection(_testcase.getLoopExitCondition());
        _loop_exit_configuration.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // control active state of loop exit
        SelectionListener limit_active_enabler = new SelectionAdapter() {
            // A loop-exit rule matters only when the loop is bounded by a chosen page; with
            // "Beginning" and "End" both selected, the panel is disabled and its getSelection
            // returns null.
            @Override
            public void widgetSelected(SelectionEvent e) {
                _loop_exit_configuration.setEnabled(
                        _runto_page.getSelection() ||
                        _restart_page.getSelection());
            }
        };
        _runto_page.addSelectionListener(limit_active_enabler);
        _restart_page.addSelectionListener(limit_active_enabler);
        // Sets the panel's starting enabled state. Passing null is fine because this handler never
        // reads the event.
        limit_active_enabler.widgetSelected(null);
        
        Group resetstate = new Group(body, SWT.NONE);
        resetstate.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        resetstate.setText(TextFactory.getText("TestcaseRestartPage.reset_userstate"));
        resetstate.setLayout(new RowLayout(SWT.VERTICAL));
        _reset_user_state_loop = new Button(resetstate, SWT.RADIO);
        _reset_user_state_loop.setText(TextFactory.getText("TestcaseRestartPage.reset_after_loop"));
        // Three radios stand for two keep-state flags. Keep-after-testcase without keep-after-loop
        // selects the per-loop reset; no keep-after-testcase selects the reset after the business
        // case; both flags set selects "Never".
        _reset_user_state_loop.setSelection(_testcase.isKeepUserStateAfterTestcase() && 
                !_testcase.isKeepUserStateAfterLoop());
        _reset_user_state_bc = new Button(resetstate, SWT.RADIO);
        _reset_user_state_bc.setText(TextFactory.getText("TestcaseRestartPage.reset_after_bc"));
        _reset_user_state_bc.setSelection(!_testcase.isKeepUserStateAfterTestcase());
        Button never = new Button(resetstate, SWT.RADIO);
        never.setText(TextFactory.getText("Never"));
        // "Never" has no field; okPressed learns about it only from both reset radios being
        // unselected.
        never.setSelection(_testcase.isKeepUserStateAfterLoop() && _testcase.isKeepUserStateAfterTestcase());
        
        // dataset auto-config checkbox
        _autoconfig = new Button(body, SWT.CHECK);
        _autoconfig.setText(TextFactory.getText("TestcaseRestartPage.autoconfig_datasets"));
        _autoconfig.setLayoutData(new GridData(
                SWT.FILL, GridData.CENTER, true, false, /* hspan */ 1, /* vspan */1));
        // Auto-config always starts off, so dataset lifespans change only when the user ticks it
        // for this edit.
        _autoconfig.setSelection(false);
        
        // sanity check warning indicator
        _warning_label = new Label(body, SWT.NONE);
        // Empty until validatePageSelections finds the restart page placed after the run-to page.
        _warning_label.setForeground(ColorCache.CRITICAL_TEXT);
        _warning_label.setLayoutData(new GridData(
                SWT.FILL, GridData.CENTER, true, false, /* hspan */ 1, /* vspan */1));

        return super.getControl();
    }

    /**
     * Collects one configuration command, plus an optional dataset command, and runs them together
     * as a single compound edit.
     */
    public void okPressed() {
        if(_testcase == null) return;
        List<Command> cmds = new ArrayList<Command>(3);
        // The last two arguments are the negated reset radios, which reverses the mapping used in
        // createContents. "Never" gives true, true; the per-loop reset gives false, true; the
        // business-case reset gives true, false.
        cmds.add(new TestCaseConfigurationCommand(
                _testcase, _testcase.getName(),
                _restart_page.getSelection(),
                _restart_page_choice.getSelectionIndex(),
                _runto_page.getSelection(),
                _runto_page_choice.getSelectionIndex(),
                _loop_exit_configuration.getSelection(),
                !_reset_user_state_loop.getSelection(),
                !_reset_user_state_bc.getSelection()
                )
        );
        // Adds a dataset lifespan adjustment over the repository's whole dataset list, but only
        // when the checkbox is ticked.
        if(_autoconfig.getSelection()) {
            cmds.add(new AdjustDataSetLifespanCommand(_testcase, _repository.getDatasetList()));
        }
        // Any exception from building or running the compound command is caught and logged here,
        // so the caller is never told that it failed.
        try {
            Command compound = new CompoundCommand("Edit Testcase", HTTPTestCase.class, cmds);
            compound.execute();
        }
        catch(Exception e) {Debug.log.out("TestcaseRestartPage.okPressed()",e);}
    }
    
    /** Records the outcome of page configuration selections */
    private void validatePageSelections() {
        // the job of this method is make sure that we don't stop looping...
        // before we start. When both a continue page and a stop page are...
        // selected, the index of the continue page must be less than or equal...
        // to the index of the stop page.
        if(_restart_page.getSelection() && _runto_page.getSelection()) {
            // Fails only when the restart index is strictly larger. For example, restart 3 and
            // run-to 1 fails, equal indexes pass, and a restart combo with no selection (-1)
            // always passes.
            if(_restart_page_choice.getSelectionIndex() > _runto_page_choice.getSelectionIndex()) {
                _warning_label.setText(TextFactory.getText("TestcaseRestartPage.warning.pageloop"));
                _listener.validationFailed(null, null);
                return;
            }
        }
        // Clears any earlier warning and reports success, so the listener hears the result after
        // every selection change.
        _warning_label.setText("");
        _listener.validationSucceeded();
    }
    
    /**
     * required by SelectionListener
     */
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Button handlers for the Composite's buttons
     */
    public void widgetSelected(SelectionEvent e) {

        // Each radio pair updates only its own combo; an event from a combo matches no branch here
        // and goes straight to validation.
        if (e.widget == _restart_page) {
            _restart_page_choice.setEnabled(true);
        } 
        else if(e.widget == _restart_beginning) {
            _restart_page_choice.setEnabled(false);
        }

        if (e.widget == _runto_end) {
            _runto_page_choice.setEnabled(false);
        } 
        else if(e.widget == _runto_page) {
            _runto_page_choice.setEnabled(true);
        }
        // Runs after every handled event, combo changes included, so the warning always matches
        // the current selections.
        validatePageSelections();
    }


    /** 
     * Groups the controls that configure the condition for exiting
     * the test case loop.
     */
    static class LoopExitConfigurationPanel {
        
        /** group that holds all loop exit controls */
        private final Group _control;
        /**
         * One radio for each exit condition type; setSelection and the panel's getSelection decide
         * which condition they stand for.
         */
        private final Button _fixed_iterations;
        private final Button _user_variable;
        private final Button _no_limit;
        private final Spinner _iteration_counter;
        private final Text _user_variable_name;
        
        /**
         * Lays out the controls in two columns as radio and parameter pairs, with the no-limit
         * radio spanning both columns; the listener keeps the parameter fields enabled to match
         * the radios.
         */
        public LoopExitConfigurationPanel(Composite parent) {
        	
        	_control = new Group(parent, SWT.NONE);
        	_control.setText(TextFactory.getText("TestcaseRestartPage.loopExit.title"));
        	_control.setLayout(new GridLayout(2, false));
        	
            _fixed_iterations = new Button(_control, SWT.RADIO);
            _fixed_iterations.setText(TextFactory.getText("TestcaseRestartPage.loopExit.iterations"));
            _fixed_iterations.setLayoutData(new GridData(
                    SWT.FILL, SWT.CENTER, /* hgrab */ false, /* vgrab */ false));
            _iteration_counter = new Spinner(_control, SWT.BORDER);
            // SWT order is selection, minimum, maximum, digits, increment, page increment, so the
            // count starts at 1, cannot drop below 1, and steps by 1 or 100.
            _iteration_counter.setValues(1, 1, Integer.MAX_VALUE, 0, 1, 100);
            _iteration_counter.setLayoutData(new GridData(
                    SWT.LEFT, SWT.CENTER, /* hgrab */ false, /* vgrab */ false));
            
            _user_variable = new Button(_control, SWT.RADIO);
            _user_variable.setText(TextFactory.getText("TestcaseRestartPage.loopExit.variable"));
            _user_variable.setLayoutData(new GridData(
                    SWT.FILL, SWT.CENTER, /* hgrab */ false, /* vgrab */ false));
            _user_variable_name = new Text(_control, SWT.SINGLE | SWT.BORDER);
            // Default variable name, which setSelection replaces when the current condition is a
            // user-variable condition.
            _user_variable_name.setText("$keepLooping");
            _user_variable_name.setLayoutData(new GridData(
                    SWT.FILL, SWT.CENTER, /* hgrab */ true, /* vgrab */ false));
            
            _no_limit = new Button(_control, SWT.RADIO);
            _no_limit.setText(TextFactory.getText("TestcaseRestartPage.loopExit.none"));
            _no_limit.setLayoutData(new GridData(
                    SWT.FILL, SWT.CENTER, /* hgrab */ false, /* vgrab */ false, /* hspan */ 2, /* vspan */ 1));
            
            SelectionListener listener = new SelectionAdapter() {
        		public void widgetSelected(SelectionEvent e) {
        			updateParameterEnablement();
        		}
        	};
        	_fixed_iterations.addSelectionListener(listener);
        	_user_variable.addSelectionListener(listener);
        	_no_limit.addSelectionListener(listener);
        }
        
        /** switches the active condition */
        public void setSelection(LoopExitCondition condition) {
        	// A null condition, or one of an unhandled type, leaves newtype null, which clears all
        	// three radios; getSelection then returns null even while the panel is enabled.
        	Button newtype = null;
        	if(condition instanceof FixedIterationLoopCondition) {
        		newtype = _fixed_iterations;
        		_iteration_counter.setSelection(((FixedIterationLoopCondition)condition).getLoopIterations());
        	} 
        	else if(condition instanceof UserVariableExitCondition) {
        		newtype = _user_variable;
        		_user_variable_name.setText(((UserVariableExitCondition)condition).getUserVariableName());
        	}
        	else if(condition instanceof LoopForTestDurationCondition) {
        		newtype = _no_limit;
        	}
        	// Sets all three radios explicitly, because setting SWT radios in code does not clear
        	// the others in the group.
        	_fixed_iterations.setSelection(newtype == _fixed_iterations);
            _user_variable.setSelection(newtype == _user_variable);
            _no_limit.setSelection(newtype == _no_limit);
        	updateParameterEnablement();
        }
        
        /** enables each parameter control only while its condition is selected */
        void updateParameterEnablement() {
            // A parameter field is editable only if the panel is enabled and its own radio is
            // selected, so the text field stays disabled after a fixed-iteration condition is
            // loaded.
            _iteration_counter.setEnabled(_enabled && _fixed_iterations.getSelection());
            _user_variable_name.setEnabled(_enabled && _user_variable.getSelection());
        }
        
        /** retrieves the user-specified condition instance */
		public LoopExitCondition getSelection() {
			// A disabled panel returns null instead of a condition; each call builds a new
			// condition object, except the test-duration case, which returns its shared INSTANCE.
			if(!_enabled)
		        return null;
		    else if(_fixed_iterations.getSelection())
		    	return new FixedIterationLoopCondition(_iteration_counter.getSelection());
		    else if(_user_variable.getSelection())
		    	return new UserVariableExitCondition(_user_variable_name.getText());
		    else if(_no_limit.getSelection())
		        return LoopForTestDurationCondition.INSTANCE;
		    else
		        return null;
		}
        
		/** set enabled state of all child controls in the condition group */
		public void setEnabled(boolean enabled) {
		    // Returns early when nothing changes, which avoids needless widget updates when the
		    // enabler fires on every radio event.
		    if(enabled == _enabled) return;
		    _control.setEnabled(enabled);
		    _fixed_iterations.setEnabled(enabled);
		    _user_variable.setEnabled(enabled);
            _no_limit.setEnabled(enabled);
            // Updated before updateParameterEnablement, because that method reads this flag.
            _enabled = enabled;
            updateParameterEnablement();
        }
		/** returns the widget that all other widgets descend from */
		public Control getControl() {
			return _control;
		}
		
		/**
		 * Starts true so that the first setEnabled(false) call actually disables the panel.
		 */
		private boolean _enabled = true;
    }

	/**
	 * Null means createContents built no widgets and okPressed does nothing.
	 */
	private HTTPTestCase _testcase;
	private Button _restart_beginning;
	/**
	 * Package visible, like several fields below, which lets other classes in this package read
	 * the chosen settings.
	 */
	Button _restart_page;
    private Label _warning_label;
	private Combo _restart_page_choice;
	private Button _runto_end;
	Button _runto_page;
	Combo _runto_page_choice;
	Button _reset_user_state_loop;
	Button _reset_user_state_bc;
	private Button _autoconfig; // check-box
	private Repository _repository;
	/**
	 * Told about the result of each validatePageSelections call; a failure passes null for both
	 * arguments.
	 */
	private final ValidationListener _listener;
	/**
	 * Created in createContents; okPressed reads its condition, which is null while the panel is
	 * disabled.
	 */
	LoopExitConfigurationPanel _loop_exit_configuration;
}
