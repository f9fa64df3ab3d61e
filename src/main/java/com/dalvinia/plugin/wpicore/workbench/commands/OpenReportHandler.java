/*
 * Command handler that opens report editors for the current selection: test-case reports, baseline
 * reports for load profiles, and load-test reports for results. Subclasses supply the page and the
 * selection source. Whenever the selection changes or enablement is requested, processSelection
 * rebuilds the set of reports to open. It enables the handler only when every selected element
 * maps to a report. execute then opens exactly those reports in one call, and the two static
 * factories register a window-scoped or part-scoped instance under COMMAND_ID.
 */
package com.dalvinia.plugin.wpicore.workbench.commands;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.MultiPartInitException;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

public abstract class OpenReportHandler extends AbstractHandler {

    /**
     * Registers a handler that tracks the window-wide selection; the caller keeps the returned
     * activation so it can deactivate the handler later.
     */
    public static IHandlerActivation activateForWindow(IWorkbenchWindow window) {
        IHandlerService service =
            window.getService(IHandlerService.class);
        return service.activateHandler(
            COMMAND_ID, new WindowScopedOpenReportHandler(window)
        );
    }

    /**
     * Registers with the part site's own handler service, so the handler follows only that part's
     * selection provider.
     */
    public static IHandlerActivation activateForPart(IWorkbenchPart part) {
        IWorkbenchPartSite site = part.getSite();
        IHandlerService service =
            site.getService(IHandlerService.class);
        return service.activateHandler(
            COMMAND_ID, new SiteScopedOpenReportHandler(site)
        );
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Copies the prepared reports into parallel input and editor-id arrays, reusing editors as
        // the write index; with two reports, both arrays have length 2 and slots 0 and 1 are
        // filled in set order.
        int editors = _valid_input.size();
        IEditorInput[] input = new IEditorInput[editors];
        String[] editor_ids = new String[editors];
        editors = 0;
        for (ReportSelection selection : _valid_input) {
            input[editors] = selection._input;
            editor_ids[editors] = selection._editor_id;
            editors++;
        }
        try {
            // MATCH_INPUT | MATCH_ID makes the page reuse an already open editor with the same
            // input and id instead of opening a duplicate.
            getPage().openEditors(
                input, editor_ids,
                IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID
            );
        } catch (MultiPartInitException mpie) {
            Debug.log.out("OpenReportHandler - error opening reports:", mpie);
            // The error is logged, then wrapped so the command framework sees the failure.
            throw new ExecutionException(mpie.getLocalizedMessage(), mpie);
        }
        return null;
    }

    @Override
    public void setEnabled(Object context) {
        // The context argument is ignored; enablement is recomputed from the subclass's current
        // selection.
        processSelection(getSelection());
    }

    protected abstract IWorkbenchPage getPage();
    protected abstract ISelection getSelection();

    /**
     * The set is cleared first, so reports from an earlier selection never carry over. A partly
     * valid selection is discarded entirely: for example, a navigator selection holding one result
     * and one unsupported resource adds the result, then fails, so the set is cleared and the
     * handler disabled. A valid but empty selection, such as a multi-test-case selection with no
     * elements, also disables it.
     */
    protected void processSelection(ISelection selection) {
        _valid_input.clear();
        boolean valid = addSelection(selection);
        if (!valid) {
            _valid_input.clear();
        } else {
            valid &= !_valid_input.isEmpty();
        }
        setBaseEnabled(valid);
    }

    /**
     * Returns false for an unsupported selection type, or for one missing its repository or
     * target. The composite types recurse into each element and stop at the first failure, leaving
     * earlier additions for processSelection to clear.
     */
    private boolean addSelection(ISelection selection) {
        if (selection instanceof ISingleTestcaseMultipleElementsSelection) {
            ISingleTestcaseMultipleElementsSelection stmes =
                (ISingleTestcaseMultipleElementsSelection) selection;
            if (stmes.getRootTestcase() == null || stmes.getRepository() == null) {
                return false;
            }
            _valid_input.add(new ReportSelection(stmes));
        } else if (selection instanceof IMultipleTestcasesMultipleElementsSelection) {
            for (ISingleTestcaseElementSelection tes :
                ((IMultipleTestcasesMultipleElementsSelection)
                    selection).getSelectedElements()) {
                if (!addSelection(tes)) {
                    return false;
                }
            }
        } else if (selection instanceof NavigatorSelection) {
            for (NavigatorResource resource :
                ((NavigatorSelection) selection).getResources()) {
                if (!addSelection(resource.getSelection())) {
                    return false;
                }
            }
        } else if (selection instanceof LoadProfileSelection) {
            LoadProfileSelection lps = (LoadProfileSelection) selection;
            if (lps.getRepository() == null || lps.getLoadProfile() == null) {
                return false;
            }
            _valid_input.add(new ReportSelection(lps));
        } else if (selection instanceof ResultsSelection) {
            ResultsSelection rs = (ResultsSelection) selection;
            if (rs.getRepository() == null || rs.getResult() == null) {
                return false;
            }
            _valid_input.add(new ReportSelection(rs));
        } else {
            return false;
        }
        return true;
    }

    /**
     * One report to open, made of an editor input plus an editor id. equals compares both fields,
     * so the set keeps a single entry when the same report is reached twice.
     */
    private static final class ReportSelection {
        final IEditorInput _input;
        final String _editor_id;

        ReportSelection(ISingleTestcaseMultipleElementsSelection selection) {
            String replayname = null;
            HTTPTestCaseReplay replay = selection.getReplay();
            // Without a replay, the report input gets a null replay name.
            if (replay != null) {
                replayname = replay.getTestcase().getName();
            }
            _input = new TestcaseReportEditorInput(
                selection.getRepository().getFilePath(),
                selection.getRootTestcase().getName(), replayname
            );
            _editor_id =
                "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor";
        }

        ReportSelection(LoadProfileSelection selection) {
            _input = new BaselineReportEditorInput(
                selection.getRepository().getFilePath(),
                selection.getLoadProfile().getName()
            );
            _editor_id =
                "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor";
        }

        ReportSelection(ResultsSelection selection) {
            _input = new LoadTestReportEditorInput(
                selection.getRepository().getFilePath(),
                selection.getResult().getName(),
                selection.getResult().getMetadata()
            );
            _editor_id =
                "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor";
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ReportSelection)) {
                return false;
            }
            ReportSelection that = (ReportSelection) obj;
            if (!_editor_id.equals(that._editor_id)) {
                return false;
            }
            if (!_input.equals(that._input)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // XOR of the two hashes keeps hashCode consistent with equals, which compares the same
            // two fields.
            return _editor_id.hashCode() ^ _input.hashCode();
        }

    }

    /**
     * Insertion-ordered, so editors open in selection order; processSelection rebuilds it and
     * execute reads it.
     */
    private final Set<ReportSelection> _valid_input =
        new LinkedHashSet<ReportSelection>();

    public static final String COMMAND_ID =
        "com.dalvinia.plugin.wpicore.workbench.commands.OpenReport";

}
