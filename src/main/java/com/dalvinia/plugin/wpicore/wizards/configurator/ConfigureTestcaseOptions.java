/*
 * Supplies a Configure button with a drop-down menu for the test cases currently selected in a
 * viewer or navigator. Each selection change becomes an ordered set of test case selections. That
 * set drives the enablement of every action and is what each action iterates over when run. The
 * menu groups the combined configuration wizard, the individual wizards and tools, and the reset
 * actions, and pressing the button itself runs the combined wizard. Dialogs are parented by the
 * configured shell provider, or by the workbench's modal dialog shell provider when none is set.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.actions.ResetTestConfiguration;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.asm.Asm2Wizard;
import com.dalvinia.plugin.wpicore.wizards.asm.TestcaseDiagnostic;
import com.dalvinia.plugin.wpicore.wizards.authentication2.OpenAuthenticationWizardAction;
import com.dalvinia.plugin.wpicore.wizards.validators.OpenValidationWizardAction;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class ConfigureTestcaseOptions extends ContributionFactory implements ISelectionChangedListener {

	/**
	 * Starting from the empty selection leaves the factory and all actions disabled until the
	 * first selectionChanged.
	 */
	public ConfigureTestcaseOptions() {
        super(TextFactory.getText("Configure..."), WPImageCache.getInstance().getImageDescriptor("16x16/configure.png"));
        setSelection(StructuredSelection.EMPTY);
    }

    @Override
    protected List<IContributionItem> createContributionItems() {
        // Item order: combined wizard, separator, individual wizards in array order, separator,
        // reset actions.
        List<IContributionItem> items = new ArrayList<IContributionItem>();
        items.add(new ActionContributionItem(_master_configuration_wizard));
        items.add(new Separator());
        for (IAction subwizard : _individual_wizards) {
            items.add(new ActionContributionItem(subwizard));
        }
        items.add(new Separator());
        for (IAction reset : _reset_actions) {
            items.add(new ActionContributionItem(reset));
        }
        return items;
    }

    @Override
    protected ContributionListAction createAction() {
        // Pressing the button itself, rather than opening its list, runs the combined
        // configuration wizard and reports the event as handled.
        ContributionListAction action = new ContributionListAction() {
            @Override
            protected boolean runDefaultAction(Event evt) {
                _master_configuration_wizard.runWithEvent(evt);
                return true;
            }
        };
        action.setDisabledImageDescriptor(WPImageCache.getInstance().getImageDescriptor("configure-disabled.gif"));
        action.setToolTipText(TextFactory.getText("TestcaseAction.tip"));
        return action;
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        setSelection(event.getSelection());
    }

    public void setSelection(ISelection selection) {
        // The field is replaced rather than mutated, so a view returned earlier by
        // getTestcaseSelections keeps the old contents.
        _selected_testcases = getTestcaseSelections(selection);
        boolean valid = isValidSelection();
        setEnabled(valid);
        // For the base class, the action is the menu, so its enablement doesn't catch everything.
        for (IAction action: getAllActions()) {
            // When valid, selection-listening actions receive the selection, or null if it is not
            // structured, and decide their own enablement; all other actions, and every action
            // when invalid, follow the overall validity.
            if (valid && (action instanceof BaseSelectionListenerAction)) {
                IStructuredSelection ss = null;
                if (selection instanceof IStructuredSelection) {
                    ss = (IStructuredSelection)selection;
                }
                ((BaseSelectionListenerAction)action).selectionChanged(ss);
            } else {
                action.setEnabled(valid);
            }
        }
    }
    
    private boolean isValidSelection() {
        // The overall enablement is valid if there is at least one selected element.
        // In addition, all contained test cases must be:
        //  - not in replay
        //  - in a repository configured to allow writes
        for (TestcaseSelection tc : _selected_testcases) {
            if (tc.isReplay()) { return false; }
            if (!tc.getRepository().isWriteEnabled()) { return false; }
        }
        return !_selected_testcases.isEmpty();
    }
    
    /**
     * Element selections are mapped to test case selections, and navigator resources without a
     * test case are dropped. The LinkedHashSet drops duplicates by equality while keeping
     * selection order. Any other selection type, including the empty structured selection, yields
     * an empty immutable set.
     */
    private static Set<TestcaseSelection> getTestcaseSelections(ISelection selection) {
        if (selection instanceof IMultipleTestcasesMultipleElementsSelection) {
            Set<TestcaseSelection> selections = new LinkedHashSet<TestcaseSelection>();
            for (ISingleTestcaseElementSelection elementsel
                    : ((IMultipleTestcasesMultipleElementsSelection)selection).getSelectedElements()) {
                selections.add(toTestcaseSelection(elementsel));
            }
            return selections;
        } else if (selection instanceof NavigatorSelection) {
            Set<TestcaseSelection> selections = new LinkedHashSet<TestcaseSelection>();
            for (NavigatorResource resource : ((NavigatorSelection) selection).getResources()) {
                HTTPTestCase testcase = resource.getTestcase();
                if (null != testcase) {
                    selections.add(new TestcaseSelection(testcase, resource.getRepository(), null));
                }
            }
            return selections;
        } else {
            return Collections.emptySet();
        }
    }

    private static TestcaseSelection toTestcaseSelection(ISingleTestcaseElementSelection selection) {
        // An element that is already a test case selection is reused as is; otherwise a new one is
        // built from its repository, root test case and replay.
        if (selection instanceof TestcaseSelection) { return (TestcaseSelection) selection; }
        return new TestcaseSelection(selection.getRepository(), selection.getRootTestcase(), selection.getReplay(), null);
    }

    /**
     * Same order as the menu items; setSelection walks this list to update the enablement of each
     * action.
     */
    private List<IAction> getAllActions() {
        List<IAction> actions = new ArrayList<IAction>();
        actions.add(_master_configuration_wizard);
        Collections.addAll(actions, _individual_wizards);
        Collections.addAll(actions, _reset_actions);
        return actions;
    }


    /**
     * Read-only view of the current set; each action reads it once at the start of its run.
     */
    protected Set<TestcaseSelection> getTestcaseSelections() {
        return Collections.unmodifiableSet(_selected_testcases);
    }

    public void setShellProvider(IShellProvider provider) {
        _shell_provider = provider;
    }
    /**
     * Falls back to the workbench's modal dialog shell provider when none was set.
     */
    IShellProvider getShellProvider() {
        if (null != _shell_provider) {
            return _shell_provider;
        } else {
            return PlatformUI.getWorkbench().getModalDialogShellProvider();
        }
    }

    /**
     * Starts empty and is replaced on each setSelection.
     */
    private Set<TestcaseSelection> _selected_testcases = Collections.emptySet();
    private IShellProvider _shell_provider;
    
    /**
     * Opens the configuration wizard for each selected test case in turn and stops at the first
     * dialog not closed with OK. With three selected and Cancel on the second, the third is never
     * shown.
     */
    private final IAction _master_configuration_wizard = new Action(TextFactory.getText("Configure_for_Replay...")) {
        @Override
        public void run() {
            for (TestcaseSelection tc : getTestcaseSelections()) {
                Dialog dialog = OpenConfigurationWizardAction.createWizard(tc, getShellProvider());
                if (dialog.open() != Window.OK) { return; }
            }
        }
    };
    
    /**
     * Each wizard entry opens its wizard once per selected test case, one after another, in
     * selection order.
     */
    private final IAction[] _individual_wizards = new IAction[] {
        // User identity
        new Action(TextFactory.getText("User_Identity...")) {
            @Override
            public void run() {
                for (TestcaseSelection tc : getTestcaseSelections()) {
                    OpenAuthenticationWizardAction.openWizard(getShellProvider(), tc);
                }
            }
        },
        // Application State
        new Action(TextFactory.getText("Application_State...")) {
            @Override
            public void run() {
                for (TestcaseSelection tc : getTestcaseSelections()) {
                    Asm2Wizard.launch(getShellProvider().getShell(), tc.getRootTestcase());
                }
            }
        },
        // Validation
        new Action(TextFactory.getText("Validators...")) {
            @Override
            public void run() {
                for (TestcaseSelection tc : getTestcaseSelections()) {
                    OpenValidationWizardAction.run(getShellProvider().getShell(), tc.getRootTestcase());
                }
            }
        },
        // Strip Static Resources
        new Action("Strip Static Resources") {
            @Override
            public void run() {
                // Button indexes are 0 to preserve resources with extractors (the default), 1 to
                // remove all and 2 to cancel; open returns -1 when the dialog is closed without a
                // button.
                MessageDialog dialog = new MessageDialog(
                    getShellProvider().getShell(),
                    "Strip Static Resources",
                    null,
                    "Remove static resources (JS, CSS, images, fonts) from the test case.\n\n" +
                    "Do you want to preserve static resources that have extractors configured?",
                    MessageDialog.QUESTION,
                    new String[] { "Preserve Extractors", "Remove All", "Cancel" },
                    0  // Default to preserving extractors
                );
                int choice = dialog.open();
                if (choice == 2 || choice == -1) { return; }  // Cancel or dialog closed
                boolean preserveExtractors = (choice == 0);

                // Counts are summed across all selected test cases, each handled by a fresh
                // processor.
                int totalRemoved = 0;
                int totalSkipped = 0;
                int testcaseCount = 0;

                for (TestcaseSelection tc : getTestcaseSelections()) {
                    StripStaticResourcesProcessor processor = new StripStaticResourcesProcessor();
                    StripStaticResourcesProcessor.ProcessingResult result =
                        processor.process(tc.getRootTestcase(), preserveExtractors);
                    totalRemoved += result.getRemovedCount();
                    totalSkipped += result.getSkippedCount();
                    testcaseCount++;
                }

                String message;
                // The skipped count appears only when preserving and something was skipped, and
                // the test case count only when more than one was processed. Example: two test
                // cases removing 5 and 3 with 1 skipped give "Processed 2 test cases.", "Removed 8
                // static resources." and "Skipped 1 (had extractors)." on separate lines.
                if (preserveExtractors && totalSkipped > 0) {
                    message = String.format(
                        "Removed %d static resources.\nSkipped %d (had extractors).",
                        totalRemoved, totalSkipped);
                } else {
                    message = String.format("Removed %d static resources.", totalRemoved);
                }
                if (testcaseCount > 1) {
                    message = String.format("Processed %d test cases.\n", testcaseCount) + message;
                }
                MessageDialog.openInformation(
                    getShellProvider().getShell(),
                    "Strip Static Resources",
                    message);
            }
        },
        // Run Diagnostic
        new Action(TextFactory.getText("Run_Diagnostic...")) {
            @Override
            public void run() {
                for (TestcaseSelection tc : getTestcaseSelections()) {
                    // One diagnostic job per test case is scheduled with short priority and not
                    // awaited, so the jobs run in the background after run returns.
                    Job j = TestcaseDiagnostic.runDiagnostic((WptRepository)tc._repository, tc.getRootTestcase());
                    j.setPriority(Job.SHORT);
                    j.schedule();
                }
            }
        }
    };
    
    /**
     * A single reset action that resets all content, listed after the second separator.
     */
    private final ResetTestConfiguration[] _reset_actions = new ResetTestConfiguration[] {
        new ResetTestConfiguration(ResetTestConfiguration.Mode.RESET_ALL_CONTENT)
    };
}
