/*
 * Builds a tabbed dialog for editing one testcase's settings and writes the edited values back
 * only when OK passes validation. createDialogAreaControl always adds a General tab and a
 * Performance Goals tab; HTTP testcases also get restart, replays, think-time, DynaTrace and
 * identity tabs. Each tab's builder keeps its page or widget in a field, and okPressed later reads
 * those fields and pushes their values into the testcase. The index of the tab last shown is kept
 * in a static field, so the next dialog opened in the same JVM starts on that tab unless
 * setTargetPage overrides it.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.identity.IdentityEditor;
import com.dalvinia.plugin.wpicore.performance.TestcasePerformanceGoalsPage;
import com.dalvinia.plugin.wpicore.prefs.AdvancedNetworkingSettingsViewer;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ValidationListener;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Also acts as the validation listener for the restart page, turning the OK button on and off as
 * that page reports its state.
 */
public class TestcasePropertiesDialog extends WpiTitleAreaDialog implements ValidationListener {

    private TabFolder _tabFolder;
    private TestcasePerformanceGoalsPage _goals_page;
    private TestcaseRestartPage _restart_page;
    private ThinkTimeProfilePage _think_time_profile_page;
    private DynatracePage _dynatrace_page;
    private ReplaysPage _replays_page;

    /**
     * Edited in place by okPressed; the dialog makes no copy, so cancelling simply leaves it
     * untouched.
     */
    final ITestcase _testcase;
    final Repository _repository;

 

    /**
     * The constructor only stores its arguments; no widgets exist until the dialog area is
     * created.
     */
    public TestcasePropertiesDialog(Shell parentShell, Repository repository, ITestcase testcase) {
        super(parentShell);
        _testcase = testcase;
        _repository = repository;
    }
    
    public boolean close() {
        // Recorded in a static field so that the next instance, whose _preferred_page starts from
        // this value, reopens on the same tab.
        _lastSelectedTab   = _tabFolder.getSelectionIndex();
        return super.close();
    }


    public String getTitle() {
        return TextFactory.getText("Testcase_Properties");
    }
    
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
    }
    
    
    /**
     * The General tab for HTTP testcases holds a read-only main-application field, the
     * connections-per-host spinner and the advanced networking viewer; okPressed reads the spinner
     * and the viewer back.
     */
    private Composite createGeneralPage(Composite parent, HTTPTestCase testcase) {
        Composite body = new Composite(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        body.setLayoutData(gd);

        body.setLayout(new GridLayout(1, false));

        Group app_group = new Group(body, SWT.NONE);
        app_group.setLayout(new GridLayout(2, false));
        app_group.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        app_group.setText(TextFactory.getText("Main_Application"));
        {
            Label app_label = new Label(app_group, SWT.NONE);
            app_label.setText(TextFactory.getText("TestcasePropertiesDialog.main_application"));
            app_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

            Text app_value = new Text(app_group, SWT.READ_ONLY | SWT.BORDER);
            String mainApp = HTTPTestCase.computeMainApp(testcase);
            // computeMainApp may return null, in which case the localized "none" text is shown
            // instead of an empty field.
            app_value.setText(mainApp != null ? mainApp : TextFactory.getText("TestcasePropertiesDialog.main_application.none"));
            app_value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        
        Group network_group = new Group(body, SWT.NONE);
        network_group.setLayout(new GridLayout(2, false));
        network_group.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        network_group.setText(TextFactory.getText("Network"));
        {
            Label connections_label = new Label(network_group, SWT.NONE);
            connections_label.setText(TextFactory.getText("TestcasePropertiesDialog.num_connections"));
            connections_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

            _connection_spinner = new Spinner(network_group, SWT.BORDER);
            // The spinner allows 1 to 100 connections, with no decimal digits, a step of 1 and a
            // page step of 2.
            _connection_spinner.setValues(testcase.getNumberConnectionsPerHost(), 1, 100, 0, 1, 2);
            _connection_spinner.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        }
        
        // The viewer is placed inside the network group and made to span both of its columns, so
        // it sits below the label and spinner pair.
        _advanced_net_viewer = new AdvancedNetworkingSettingsViewer(network_group);
        _advanced_net_viewer.init(testcase);
        
        _advanced_net_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
         
        return body;
    }
    
    /**
     * The General tab for browser testcases has only the new-browser-per-repeat checkbox, which
     * okPressed reads back.
     */
    private Composite createGeneralPage(Composite parent, BrowserTestcase testcase) {
        Composite body = new Composite(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        body.setLayoutData(gd);

        body.setLayout(new GridLayout(1, false));
  
        _use_new_browser = new Button(body, SWT.CHECK);
        _use_new_browser.setText(TextFactory.getText("TestcasePropertiesDialog.new_browser"));
        _use_new_browser.setSelection(testcase.isUseNewBrowserForEachRepeat());
        
        return body;
    }




    private Composite createGoalsPage(Composite parent) {
        _goals_page = new TestcasePerformanceGoalsPage(parent, _testcase);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        _goals_page.setLayoutData(gd);

        return _goals_page;
    }

    private Composite createRestartPage(Composite parent, HTTPTestCase testcase) {
        // TestcaseRestartPage is not itself a control; it builds its widgets into the composite
        // given to initialLayout, and it gets this dialog as its validation listener.
        _restart_page = new TestcaseRestartPage(_repository,  testcase, this);
        Composite page = new Composite(parent, SWT.NONE);

        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        page.setLayoutData(gd);
        page.setLayout(new GridLayout());

        _restart_page.initialLayout(page);

        return page;
    }
    
    private Control createReplaysPage(Composite parent, HTTPTestCase testcase) {
   	_replays_page = new ReplaysPage(parent, testcase);
   	return _replays_page.getControl();
    }
    
    
    private Composite createThinkTimeProfilePage(Composite parent, HTTPTestCase testcase) {
        _think_time_profile_page = new ThinkTimeProfilePage(parent, testcase);
        return _think_time_profile_page;
    }


    private Composite createDynatracePage(Composite parent, HTTPTestCase testcase) {
        _dynatrace_page = new DynatracePage(parent, _repository, testcase);
        return _dynatrace_page;

    }

    @Override
    protected Control createDialogAreaControl(Composite parent) {
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(1, false));

        _tabFolder = new TabFolder(body, SWT.NONE);

        GridData gd = new GridData(GridData.FILL_BOTH);
        _tabFolder.setLayoutData(gd);

        // Anything that is not an HTTPTestCase is cast to BrowserTestcase, so the dialog expects
        // only these two testcase kinds.
        if (_testcase instanceof HTTPTestCase) {
            TabItem general = new TabItem(_tabFolder, SWT.NONE);
            general.setText(TextFactory.getText("General"));
            general.setControl(createGeneralPage(_tabFolder, (HTTPTestCase) _testcase));
        } else {
            TabItem general = new TabItem(_tabFolder, SWT.NONE);
            general.setText(TextFactory.getText("General"));
            general.setControl(createGeneralPage(_tabFolder, (BrowserTestcase) _testcase));
        }
        TabItem goals = new TabItem(_tabFolder, SWT.NONE);
        goals.setText(TextFactory.getText("Performance_Goals"));
        goals.setControl(createGoalsPage(_tabFolder));

        if (_testcase instanceof HTTPTestCase) {
            TabItem restart = new TabItem(_tabFolder, SWT.NONE);
            restart.setText(TextFactory.getText("Restart_Options"));
            restart.setControl(createRestartPage(_tabFolder, (HTTPTestCase) _testcase));
        }

        if (_testcase instanceof HTTPTestCase) {
            TabItem replays = new TabItem(_tabFolder, SWT.NONE);
            replays.setText(TextFactory.getText("Replays"));
            replays.setControl(createReplaysPage(_tabFolder, (HTTPTestCase) _testcase));

            TabItem think_time_profile_page = new TabItem(_tabFolder, SWT.NONE);
            think_time_profile_page.setText(TextFactory.getText("Think_Time_Profile"));
            think_time_profile_page.setControl(createThinkTimeProfilePage(_tabFolder, (HTTPTestCase) _testcase));

            TabItem dynatrace_page = new TabItem(_tabFolder, SWT.NONE);
            dynatrace_page.setText(TextFactory.getText("DynaTrace"));
            dynatrace_page.setControl(createDynatracePage(_tabFolder, (HTTPTestCase) _testcase));

        }
        
        if (_testcase instanceof HTTPTestCase) {
            TabItem id_tab = new TabItem(_tabFolder, SWT.NONE);
            id_tab.setText(TextFactory.getText("User_Identity"));
            _id_page = new IdentityPage(_tabFolder, (HTTPTestCase) _testcase);
            id_tab.setControl(_id_page.getControl());
        }
 

        // Runs after every tab exists, so the stored index can refer to any of them.
        setInitialSelections();

        return body;
    }

    @Override
    protected void okPressed() {

        // Only HTTP testcases create the optional pages, so each of them is null-checked; the
        // goals page is built for every testcase and needs no check.
        if (_think_time_profile_page != null) {
            String msg = _think_time_profile_page.validate();
            if (msg != null) {
                ErrorDialog.openError(getShell(), null, null, new Status(Status.ERROR, "com.dalvinia.wpicore", msg, null));
                return;
            }
        }
       
        _goals_page.saveSettings();

        if (_restart_page != null) {
            _restart_page.okPressed();
        }

        // The same type test used when building the General tab decides which of the two General
        // widgets exists to read here.
        if (_testcase instanceof HTTPTestCase) {
            ((HTTPTestCase) _testcase).setNumberConnectionsPerHost(_connection_spinner.getSelection());
        } else {
            ((BrowserTestcase) _testcase).setUseNewBrowserForEachRepeat(_use_new_browser.getSelection());
        }

        if (_dynatrace_page != null) {
            _dynatrace_page.okPressed();
        }

        if (_advanced_net_viewer != null && _testcase instanceof HTTPTestCase) {
            _advanced_net_viewer.apply((HTTPTestCase) _testcase);
        }

        if (_think_time_profile_page != null) {
            _think_time_profile_page.okPressed();
        }
        
        if (_replays_page != null) {
            _replays_page.applySelections();
        }
        
        if (_id_page != null) {
            _id_page.applySettings();
        }


        // The refresh is requested only after every setting has been written to the testcase.
        super.okPressed();

        RefreshManager.getInstance().refreshSoon();

    }

    /**
     * A stored index of 0 or less opens the Goals tab instead, so the General tab is never chosen
     * here. For example, the first dialog has -1 stored and opens tab 1, and a dialog closed on
     * General (0) makes the next one open on Goals as well.
     */
    private void setInitialSelections() {

        // without a preferred page beyond the first, open the second tab
        int target = _preferred_page;
        if (target <=0) target = 1;
        _tabFolder.setSelection(target);
    }

    /**
     * Only has an effect when called before the dialog area is built, because setInitialSelections
     * reads the value just once, at that time.
     */
    public void setTargetPage(int page) {
        _preferred_page = page;
    }

    @Override
    public void validationFailed(Object source, String message) {
        this.getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    @Override
    public void validationSucceeded() {
        this.getButton(IDialogConstants.OK_ID).setEnabled(true);
    }
    /**
     * Shared by all instances; it holds -1 until some dialog has been closed.
     */
    private static int _lastSelectedTab = -1;
    
    /**
     * Field initializers run once per instance, so each new dialog starts from whatever tab the
     * last closed one showed.
     */
    private int _preferred_page = _lastSelectedTab;

    /**
     * These widgets are created by the tab builders and read back in okPressed; the ones a given
     * testcase kind does not use stay null.
     */
    private Spinner _connection_spinner;
    private AdvancedNetworkingSettingsViewer _advanced_net_viewer;
    private IdentityPage _id_page;
    private Button _use_new_browser;
    
    /**
     * Matches the Replays tab's position in the HTTP tab order, so callers can pass it to
     * setTargetPage.
     */
    public static final int TAB_INDEX_REPLAYS = 3;
    
    /**
     * Inner class so that it can reach the dialog's repository; it builds the identity editor and
     * two checkboxes and writes all three back only when applySettings is called.
     */
    private class IdentityPage {
	
		private final HTTPTestCase _testcase;
		private final Composite _control;
		private final IdentityEditor _id_editor;
		private final Button _speculative_auth;
		private final Button _proxy_auth;
		
		
		IdentityPage(Composite parent, HTTPTestCase testcase) {
			_testcase = testcase;
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(new GridLayout(1, true));
		    _id_editor = new IdentityEditor(_control, _repository, testcase);
		    // The same null first argument is passed to setIdentity in applySettings, so the
		    // identity is read and written back under one key.
		    _id_editor.setIdentity(testcase.getIdentity(null));
		    _id_editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		    
		    _speculative_auth = createButton("Use_speculative_auth", testcase.useSpeculativeAuthentication());
		    _proxy_auth = createButton("Use_identity_for_proxy", testcase.useIdentitiesForProxies());
		    
		
		}
		/**
		 * Adds a checkbox to this page; text is a TextFactory key, not the text to display.
		 */
		private Button createButton(String text, boolean selection) {
			Button btn = new Button(_control, SWT.CHECK);
	        btn.setText(TextFactory.getText(text));
	        btn.setSelection(selection);
	        btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	        return btn;
		}
		public Control getControl() {
			return _control;
		}
		/**
		 * Called from okPressed only after the think-time check has passed. The application mode
		 * is notified after the three values are stored.
		 */
		public void applySettings() {
			_testcase.setIdentity(null, _id_editor.getIdentity());
			_testcase.setSpeculativeAuthentication(_speculative_auth.getSelection());
			_testcase.setUseIdentitiesForProxy(_proxy_auth.getSelection());
			ApplicationMode.getInstance().notifyNewMode();
		}
    }
}
