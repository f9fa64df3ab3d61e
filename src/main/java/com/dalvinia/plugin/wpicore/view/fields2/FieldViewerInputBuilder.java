/*
 * Runs as an Eclipse background job that builds a field structure, walks it once, and passes the
 * result to the viewer. run splits progress into three equal shares: building the structure,
 * visiting every element for each shown column, and handing the structure, the original selection
 * and this job to the viewer's inputBuildCompleted. Cancellation is checked after the first two
 * phases and during the walk, and it ends the job with a cancel status before the viewer is
 * called.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;

public class FieldViewerInputBuilder extends Job {
    private FieldViewer _viewer;
    private StructuredSelection _viewer_selection;
    private FieldStructure _structure;

    public FieldViewerInputBuilder(FieldViewer viewer, StructuredSelection viewer_selection, FieldStructure structure) {
        super(TextFactory.getText("FieldViewerInputBuilder.parsing"));

        _viewer = viewer;
        _viewer_selection = viewer_selection;
        _structure = structure;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            //Compute the total amount of work remaining
            int work_size = _structure.estimateWorkSize();
            // Work is estimated once and tripled; for example, an estimate of 100 gives 300 units,
            // 100 for each phase.
            SubMonitor submonitor = SubMonitor.convert(monitor, TextFactory.getText("FieldViewerInputBuilder.parsing"), work_size * 3);

            //Build node structure
            IProgressMonitor buildchild = submonitor.newChild(work_size);
            buildchild.beginTask("", work_size); //We don't want this subtask to receive the text of the overall monitor so set the text to blank
            _structure.build(buildchild);
            if (monitor.isCanceled())
                return Status.CANCEL_STATUS;

            //Run an initial pass over the nodes to resolve all fields
            resolveFields(_structure, submonitor.newChild(work_size, 0));
            if (monitor.isCanceled())
                return Status.CANCEL_STATUS;

            //Add nodes to viewer
            buildchild = submonitor.newChild(work_size);
            // The third share is begun with an unknown amount because the viewer's work is not
            // counted here.
            buildchild.beginTask(TextFactory.getText("FieldViewerInputBuilder.updating"), IProgressMonitor.UNKNOWN);
            _viewer.inputBuildCompleted(_structure, _viewer_selection, this);

            submonitor.done();
            monitor.done();

            return Status.OK_STATUS;
        } catch (RuntimeException e) {
            // Runtime failures are logged and rethrown so the job framework still sees the
            // failure.
            Debug.log.out("FieldViewerInputBuilder - ", e);
            throw e;
        }
    }


    private void resolveFields(FieldStructure structure, IProgressMonitor monitor) {
        FieldElement[] roots = structure.getRoots();
        // Total work is the sum of the roots' field counts; for example, roots counting 3 and 5
        // give 8 units, against which resolveFieldsForElement reports one unit per element
        // visited.
        int work = 0;
        for (FieldElement fe : roots)
            work += fe.getFieldCount();
        monitor.beginTask(TextFactory.getText("FieldViewerInputBuilder.analyzing"), work);

        for (FieldElement element : roots) {
            if (monitor.isCanceled())
                return;
            resolveFieldsForElement(element, monitor);
        }

        monitor.done();
    }

    private void resolveFieldsForElement(FieldElement element, IProgressMonitor monitor) {
        for (XViewerColumn column : _structure.getCustomizations().getColumnData().getColumns())
        {
            if (column.isShow()) {
                // The return values are discarded; the calls are made for their work on the
                // element inside the job, and the color calls repeat once per shown column.
                element.getColumnText(column.getId());
                element.getForeground();
                element.getBackground();
            }
        }
        monitor.worked(1);

        FieldElement[] children = element.getChildren();
        for (FieldElement child : children) {
            // Cancellation is checked before each child, which leaves the rest of the subtree
            // unvisited.
            if (monitor.isCanceled())
                return;
            resolveFieldsForElement(child, monitor);
        }
    }
}
