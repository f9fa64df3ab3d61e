/*
 * Builds Eclipse undo contexts for repository elements. The typed factory methods wrap test cases,
 * data sets, load profiles and load test results together with their repository.
 * createRepositoryElementContext chooses among them by the element's runtime type. Any other
 * element gets a plain ObjectUndoContext linked to a repository context.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;

public class UndoContextFactory
{
    public static RepositoryElementUndoContext createTestcaseContext( ITestcase testcase, Repository repo ) {
	return new StandardRepositoryElementUndoContext(testcase, repo);
    }

    public static RepositoryElementUndoContext createDataSetContext( DataSet dataset, Repository repo ) {
	return new StandardRepositoryElementUndoContext(dataset, repo);
    }

    /**
     * Each call builds a new RepositoryUndoContext rather than returning a shared one.
     */
    public static RepositoryUndoContext getRepositoryContext( Repository repo ) {
	return new RepositoryUndoContext(repo);
    }
    
    public static LoadProfileUndoContext createLoadProfileContext(LoadProfile profile, Repository repo) {
        return new LoadProfileUndoContext(profile, repo);
    }

    public static LoadTestResultUndoContext createLoadTestResultContext(LoadtestResult result, Repository repo) {
        return new LoadTestResultUndoContext(result, repo);
    }

    /**
     * The instanceof checks run in order and each match returns at once, so the final else logs
     * only when none of the four types matched. An object that is more than one of these types is
     * handled by the first check it passes.
     */
    public static IUndoContext createRepositoryElementContext(Object element, Repository repo) {
        if( element instanceof ITestcase ) {
            return createTestcaseContext((ITestcase)element, repo);
        }if( element instanceof LoadProfile ) {
            return createLoadProfileContext((LoadProfile)element, repo);
        }if( element instanceof LoadtestResult ) {
            return createLoadTestResultContext((LoadtestResult)element, repo);
        }if( element instanceof DataSet ) {
            return createDataSetContext((DataSet)element, repo);
        }else {
            Debug.log.out("UndoContextFactory - unrecognized repository element type: " + element.getClass());
        }
        ObjectUndoContext context = new ObjectUndoContext(element);
        // addMatch makes this fallback context report a match against the repository context as
        // well as against itself.
        context.addMatch(getRepositoryContext(repo));
        return context;
    }
}
