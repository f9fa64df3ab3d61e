/*
 * A JFace content provider for the error view that rebuilds its ErrorItems from the viewer input
 * on every call and keeps no state between calls. getErrorItemProvision maps a selection to a
 * label text, the collected items and, for load test results, the result itself. getElements hands
 * the viewer only the non-excluded items, and getText builds the heading from the same provision.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ErrorItemProvider implements IStructuredContentProvider
{

    /**
     * loadtestResult is non-null only for a ResultsSelection input, and getText then switches to
     * the page-failure wording.
     */
    public static final class ErrorItemProvision
    {
        /**
         * Text included in the description such as "3 errors in X" 
         */
        public final String text;
        public final List<ErrorItem> errors;
        public final LoadtestResult loadtestResult;
        
        public ErrorItemProvision(final String text, List<ErrorItem> errors, final LoadtestResult loadtestResult)
        {
            this.text = text;
            this.errors = errors;
            this.loadtestResult = loadtestResult;
        }
    }
    
    ErrorItemProvider()
    {
    }
    
    /**
     * Items are rebuilt on each request, so input changes and disposal need no work.
     */
    @Override public void inputChanged(Viewer viewer, Object old_error_source, Object new_error_source)
    {
    }

    @Override public void dispose()
    {
    }

    @Override
    public Object[] getElements(Object input)
    {
        // Excluded items are dropped; e.g. five items with two excluded give three elements.
        ErrorItemProvision provision = getErrorItemProvision(input);
        List<ErrorItem> active_errors = new ArrayList<ErrorItem>();
        for (ErrorItem item : provision.errors)
        {
            if (item.isExcluded()) continue;
            
            active_errors.add(item);
        }

        return active_errors.toArray();
    }

    public String getText(Object input)
    {
        ErrorItemProvision provision = getErrorItemProvision(input);
        
        int excluded_count = 0;
        for (ErrorItem item : provision.errors)
        {
            if (item.isExcluded()) excluded_count++;
        }
        
        final int all_errors_count = provision.errors.size();
        final int active_errors_count = all_errors_count - excluded_count;
        
        // Load test inputs lead with page failures counted after exclusions. For example, 5 items
        // with 2 excluded and 4 failed pages give "4 page failure(s) (3 errors (2 hidden by
        // exclusion rules)) in" followed by the text.
        if (provision.loadtestResult != null)
        {
            int failed_pages = provision.loadtestResult.getPageFailureCountAfterExclusions();

            String error_details = ""; 
            if (excluded_count > 0)
            {
                error_details = active_errors_count + " errors (" + excluded_count + " hidden by exclusion rules)";
            }
            else
            {
                error_details = all_errors_count + " errors";
            }
            
            return failed_pages + " page failure(s) (" + error_details + ") in " + provision.text;
        }
        
        // Other inputs report only error counts, mentioning hidden ones only when some are
        // excluded.
        if (excluded_count > 0)
        {
            return active_errors_count + " error(s) (" + excluded_count + " hidden by exclusion rules) in " + provision.text;
        }
        
        return all_errors_count + " error(s) in " + provision.text;
    }
    
    /**
     * The three input checks are independent ifs, so an input matching several adds items from
     * each, and the text of the last match wins. An unrecognized input gives an empty list and
     * empty text.
     */
    public ErrorItemProvision getErrorItemProvision(Object input)
    {
        List<ErrorItem> elements = new ArrayList<ErrorItem>();
        String text = "";
        LoadtestResult loadtest_result = null;
        
        if (input instanceof ISingleTestcaseMultipleElementsSelection)
        {
            ISingleTestcaseMultipleElementsSelection selection = (ISingleTestcaseMultipleElementsSelection) input;
            // The replay's name is used when a replay is selected, otherwise the root testcase's
            // name.
            text = selection.getReplay() != null ? selection.getReplay().getName() : selection.getRootTestcase().getName();
            elements.addAll(selection.getReplay() != null ? ErrorItem.collect(selection.getRepository(), selection.getReplay()) : ErrorItem.collect(selection.getRepository(), selection.getRootTestcase()));
        }
        
        if (input instanceof ResultsSelection)
        {
            ResultsSelection selection = (ResultsSelection) input;
            text = selection.getResult().getName();
            loadtest_result = selection.getResult();
            elements.addAll(ErrorItem.collect(selection.getRepository(), loadtest_result));
        }
        
        // A browser testcase (from its editor or the navigator) lists the errors of the workbench's
        // last replay when that replay was of this testcase.
        BrowserTestcaseSelection browser = input instanceof ISelection ? PeltaNorSelections.resolveToBrowser((ISelection) input) : null;
        if (browser != null)
        {
            text = browser.getTestcase().getName();
            Replayer replayer = Replayer.getInstance();
            // loadtest_result is not set on this path, so getText uses the plain error-count
            // wording for browser testcases.
            if (replayer.getTestcase() == browser.getTestcase() && replayer.getResult() != null)
                elements.addAll(ErrorItem.collect(browser.getRepository(), replayer.getResult()));
        }
        
        return new ErrorItemProvision(text, elements, loadtest_result);
    }
    
}
