/*
 * Builds the multi-page wizard that prepares a recorded HTTP test case for replay. Optional
 * hostname picker and filter pages come first. A novice page follows with the authentication and
 * application-state options, then an expert page with removal tasks and validators. Toggles on the
 * two launch pages decide whether the expert page is shown, whether going back is allowed and
 * whether sub-wizards run. flatten always queues a step that applies the hostname filter and marks
 * the test case configured, and adds the sub-wizards only when they should run. Pages are created
 * in addPages, so the page-based checks assume it has already been called.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.verification.DynatraceBeaconRemover;
import com.dalvinia.plugin.wpicore.verification.IncapsulaResourceRemover;
import com.dalvinia.plugin.wpicore.verification.NetworkArtifactRemover;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.asm.Asm2Runner;
import com.dalvinia.plugin.wpicore.wizards.authentication2.AuthenticationWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.BaseWizardOption;
import com.dalvinia.plugin.wpicore.wizards.composite.CompoundWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.GuidedAndAutomaticOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.plugin.wpicore.wizards.composite.RunTaskOption;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;
import com.dalvinia.plugin.wpicore.wizards.hostnamefilter.HostnameFilterWizardPage;
import com.dalvinia.plugin.wpicore.wizards.hostnamefilter.HostnamePickerWizardPage;
import com.dalvinia.plugin.wpicore.wizards.validators.ValidationWizard;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ConfigurationWizardStarter2 extends CompoundWizard {

	/**
	 * Both option arrays are built here, before any page exists, because the launch pages created
	 * in addPages take them as input; the toolkit creator is kept so dispose can release it.
	 */
	public ConfigurationWizardStarter2(TestcaseSelection tcs) {
        FormToolkitCreator tooler = new FormToolkitCreator(this);
        _test_selection = tcs;
        _toolkit_creator = tooler;
        _novice_options = createNoviceOptions(tcs, tooler);
        _expert_options = createExpertOptions(tcs, tooler);
        setDefaultPageImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo32.png"));
        setWindowTitle(TextFactory.getText("ConfigurationWizardStarter.window_title",
            new Object[] { tcs.getRootTestcase().getName() }));
    }

    @Override
    public void dispose() {
        // Releases the toolkit creator shared with the launch pages and sub-wizards before the
        // base class disposes its pages.
        _toolkit_creator.dispose(this);
        super.dispose();
    }

    @Override
    public void addPages() {
        // Call order is page order: zero to two hostname pages, then the novice page, then the
        // expert page.
        addHostnameConfigurationPages();
        createNovicePage();
        addPage(_novice_page);
        createExpertPage();
        addPage(_expert_page);
    }
    
    /**
     * Both hostname pages are built even when neither is added, so flatten can still call apply on
     * the filter page.
     */
    private void addHostnameConfigurationPages() {
        _hostname_picker_page = new HostnamePickerWizardPage("hostname_picker", _test_selection.getRootTestcase());
        _hostname_filter_page = new HostnameFilterWizardPage("hostname_filter", _test_selection.getRootTestcase());
        // Each picker event copies its current selection into the filter page as primary hostname
        // and refreshes the filter page.
        _hostname_picker_page.addListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
                _hostname_filter_page.setPrimaryHostname(_hostname_picker_page.getSelection());
                _hostname_filter_page.refresh();
            }
        });
        // The picker is configured from the filter page's preferences before its selection is read
        // to seed the filter.
        _hostname_picker_page.configure(_hostname_filter_page.getPreferences());
        _hostname_filter_page.setPrimaryHostname(_hostname_picker_page.getSelection());
        // With no meaningful choices neither page is added, though both objects stay referenced
        // for flatten.
        if (!_hostname_filter_page.hasMeaningfulChoices()) { return; }
        // When the picker is added it always comes before the filter page.
        if (_hostname_filter_page.needsPreferredHostname()) { addPage(_hostname_picker_page); }
        addPage(_hostname_filter_page);
    }
    
    private void createNovicePage() {
        _novice_page = new MultiWizardLaunchPageWithToggle("noviceWizards", _toolkit_creator, _novice_options);
        _novice_page.configureText("WizardLaunchPage.noviceWizards", null, null,
            new String[] { _test_selection.getRootTestcase().getName() }, null);
        // Unchecking the novice toggle resets every expert option to its default run state. In
        // both states the container re-evaluates its buttons, because findNextPage depends on this
        // toggle.
        _novice_page.addAdvancedToggleListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent evt) {
                if (!((Button) evt.widget).getSelection()) {
                    for (SubWizardOption opt : _expert_options) {
                        opt.restoreDefaultSelection();
                    }
                }
                // Refresh the state of the buttons
                getContainer().updateButtons();
            }
        });
    }
    
    private void createExpertPage() {
        _expert_page = new MultiWizardLaunchPageWithToggle("expertWizards", _toolkit_creator, _expert_options);
        _expert_page.configureText("WizardLaunchPage.expertWizards", null, null,
            new String[] { _test_selection.getRootTestcase().getName() }, null);
        // Checking the expert toggle disables all expert options and blocks going back; unchecking
        // re-enables them. Buttons are recomputed because isComplete and findNextPage read this
        // toggle.
        _expert_page.addAdvancedToggleListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                boolean enable = ! ((Button) evt.widget).getSelection();
                for (SubWizardOption opt : _expert_options) {
                    opt.setEnabled(enable);
                }
                _expert_page.allowFlipToPreviousPage(enable);

                // Refresh the state of the buttons
                ConfigurationWizardStarter2.this.getContainer().updateButtons();
            }
        });
    }

    /**
     * The finishable with priority -1 is added whether or not sub-wizards run. Its preflight
     * applies the hostname filter and never vetoes. Its post schedules a UI refresh, logs the
     * picker's selection to the session usage log and marks the root test case configured.
     */
    @Override
    public void flatten(ArrayList<PrioritizedFinishable> finishables) {
        finishables.add(new PrioritizedFinishable(-1) {
            @Override
            public boolean preflight() {
                _hostname_filter_page.apply();
                return true;
            }
            // Refresh UI elements when finished
            @Override
			public void post() {
                RefreshManager.getInstance().refreshSoon(getShell().getDisplay());
                UsageLoggingManager.getInstance().getSessionLog().addListItem(
                    7, _hostname_picker_page.getSelection());
                // Mark the testcase as configured
                _test_selection.getRootTestcase().setConfigured(true);
            }
        });
        // The sub-wizards' own finishables are added only while the expert toggle is unchecked, so
        // checking it finishes with just the hostname step.
        if (shouldRunWizards()) {
            super.flatten(finishables);
        }
    }
    
    @Override
    public boolean isComplete() {
        // With the expert toggle checked the sub-wizards are skipped, so their incomplete options
        // cannot block Finish.
        if (!shouldRunWizards()) { return true; }
        return super.isComplete();
    }
    
    /**
     * True unless the expert page's toggle is checked; it reads _expert_page, so it must not be
     * called before addPages.
     */
    private boolean shouldRunWizards() {
        return !_expert_page.isAdvancedSelected();
    }
    
    @Override
    protected IWizardPage findNextPage(IWizardPage currentpage) {
        // From the expert page with its toggle checked there is no next page. From the novice page
        // with its toggle unchecked, the lookup continues as if from the expert page, so the
        // expert page is skipped and the next page is whatever follows it.
        if (currentpage == _expert_page) {
            if (!shouldRunWizards()) { return null; }
        } else if (currentpage == _novice_page) {
            if (!_novice_page.isAdvancedSelected()) { currentpage = _expert_page; }
        }
        return super.findNextPage(currentpage);
    }
    
    @Override
    public IWizardPage getPreviousPage(IWizardPage page) {
        // Back is refused from the expert page while its toggle is checked, matching the
        // allowFlipToPreviousPage call in its toggle listener.
        if ((page == _expert_page) && _expert_page.isAdvancedSelected()) { return null; }
        return super.getPreviousPage(page);
    }
    
    /**
     * Novice options are the authentication wizard, defaulted not to run, and the application
     * state task; this array is what the novice page receives.
     */
    private SubWizardOption[] createNoviceOptions(TestcaseSelection selection, FormToolkitCreator tooler) {
        // Authentication wizard
        HTTPTestCase testcase = selection.getRootTestcase();
        AuthenticationWizard auth = new AuthenticationWizard(tooler, selection.getRepository(), testcase, _requires_pro);
        BaseWizardOption authopt = new BaseWizardOption(auth, "WizardLaunchPage.authentication.",
            _requires_pro, ProRequirementSynchronizer2.Key.ENTIRE_AUTHENTICATION_WIZARD);
        authopt.setDefaultRunState(false);  // We'll default to running only the ASM wizard in the base case
        // Automatic application state management
        RunTaskOption asm_opt = new RunTaskOption(new Asm2Runner(testcase), "WizardLaunchPage.asm.",
            _requires_pro, ProRequirementSynchronizer2.Key.RUN_ASM);
        return new SubWizardOption[] { authopt, asm_opt };
    }
    
    /**
     * Expert options are three removal tasks whose default run states come from the system
     * properties, plus the validation wizard offered in guided or automatic form.
     */
    private SubWizardOption[] createExpertOptions(TestcaseSelection selection, FormToolkitCreator tooler) {
        HTTPTestCase testcase = selection.getRootTestcase();
        RunTaskOption neterroropt = new RunTaskOption(new NetworkArtifactRemover(testcase),
            "WizardLaunchPage.neterror.", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE);
        neterroropt.setDefaultRunState(SystemProperties.getInstance().isRemoveNetworkErrors());
        RunTaskOption dynatraceopt = new RunTaskOption(new DynatraceBeaconRemover(testcase),
            "WizardLaunchPage.dynatrace_beacon.", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE);
        dynatraceopt.setDefaultRunState(SystemProperties.getInstance().isRemoveDynatraceBeacons());
        RunTaskOption incapsulaopt = new RunTaskOption(new IncapsulaResourceRemover(testcase),
            "WizardLaunchPage.incapsula_resource.", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE);
        incapsulaopt.setDefaultRunState(SystemProperties.getInstance().isRemoveIncapsulaResources());
        GuidedAndAutomaticOption validatorsopt = new GuidedAndAutomaticOption(new ValidationWizard(testcase, tooler),
            "WizardLaunchPage.validator.", _requires_pro, ProRequirementSynchronizer2.Key.ENTIRE_VALIDATION_WIZARD);
        return new SubWizardOption[] { neterroropt, dynatraceopt, incapsulaopt, validatorsopt };
    }


    /**
     * Final and initialised to null, so every option and the authentication wizard built in this
     * class receive null for this argument.
     */
    @Deprecated
	private final ProRequirementSynchronizer2 _requires_pro = null;

    
    /**
     * Assigned in addPages and null until then; read by the toggle listeners, isComplete and the
     * navigation overrides.
     */
    MultiWizardLaunchPageWithToggle _novice_page;
    MultiWizardLaunchPageWithToggle _expert_page;

    /**
     * Built once in the constructor; the expert array is also what the toggle listeners reset,
     * enable and disable.
     */
    private final SubWizardOption[] _novice_options;
    private final SubWizardOption[] _expert_options;
    private FormToolkitCreator _toolkit_creator;

    private final TestcaseSelection _test_selection;
    private HostnamePickerWizardPage _hostname_picker_page;
    private HostnameFilterWizardPage _hostname_filter_page;
}
