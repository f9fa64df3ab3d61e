/*
 * Maps the navigator tree onto NavigatorResource objects. A single root has the open repositories
 * as children, and each repository has fixed category folders holding testcases, datasets, load
 * profiles and report shortcuts. Load test results sit under their load profile, or under a trash
 * folder when orphaned. Nodes are built anew from repository contents on every call rather than
 * cached, so getParent returns fresh parent objects, not the instances getChildren produced. The
 * public Object-typed overrides reject anything that is not a NavigatorResource with
 * IllegalArgumentException and delegate to private overloads.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.resources.DudResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadtestResultResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.ReportConvenienceResource;
import com.peltanor.plugin.wpicore.navigator2.resources.RepositoryResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides a tree structure for the Navigator
 */
class NavigatorContentProvider implements ITreeContentProvider {

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see IContentProvider#dispose() 
	 */
	@Override
	public void dispose() {
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see IContentProvider#inputChanged(Viewer, Object, Object) 
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see IStructuredContentProvider#getElements(Object) 
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		// The input element is handled like any other node, so the viewer input must be a
		// NavigatorResource, normally the one from root(), whose children are the repositories.
		return getChildren(inputElement);
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see ITreeContentProvider#getChildren(Object) 
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof NavigatorResource) {
			NavigatorResource<?> elem = (NavigatorResource<?>)parentElement;
			// This calls the private overload taking NavigatorResource, chosen by the static type
			// of elem, so it is not recursion into this method.
			return getChildren(elem);
		} else {
			throw new IllegalArgumentException("Didn't understand " + parentElement);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see ITreeContentProvider#getParent(Object) 
	 */
	@Override
	public Object getParent(Object element) {
		if (element instanceof NavigatorResource) {
			return getParent((NavigatorResource<?>)element);
		} else {
			throw new IllegalArgumentException("Didn't understand " + element);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see ITreeContentProvider#hasChildren(Object) 
	 */
	@Override
	public boolean hasChildren(Object element) {
		// The whole child array is built just to test its length; for a repository this is always
		// true because five category folders are always added.
		if (getChildren(element).length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the root element.  There is only ever one
	 */
	static NavigatorResource<?> root() {
		// It has no repository, which is why the repositories listed under ROOT are wrapped with a
		// null repository argument.
		return new DudResource(null, NavigatorTreeElementType.ROOT);
	}

	/**
	 * Mirrors getChildren. For example, a TESTCASE node's parent is a new TESTCASES folder for the
	 * same repository, whose parent is a RepositoryResource, whose parent is root().
	 */
	private NavigatorResource<?> getParent(NavigatorResource<?> resource) {
		switch (resource.getType()) {
		case ROOT:
			return null;
		case REPOSITORY:
			return root();
		case TESTCASES:
		case DATASETS:
		case LOAD_CONFIGURATIONS:
		case REPORTS:
			return new RepositoryResource(resource.getRepository());
		case TESTCASE_REPORTS:
		case BASELINE_REPORTS:
		case LOAD_TEST_REPORTS:
			return new DudResource(resource.getRepository(), NavigatorTreeElementType.REPORTS);
		case LOAD_TEST_RESULT:
			// Matches getChildren, where orphans are listed under TRASH and other results under
			// their LOAD_PROFILE.
			if (((LoadtestResultResource)resource).isOrphaned()) {
				return new DudResource(resource.getRepository(), NavigatorTreeElementType.TRASH);
			} else {
				return ((LoadtestResultResource)resource).getAssociatedLoadProfile();
			}
		case TESTCASE:
			return new DudResource(resource.getRepository(), NavigatorTreeElementType.TESTCASES);
		case DATASET:
			return new DudResource(resource.getRepository(), NavigatorTreeElementType.DATASETS);
		case LOAD_PROFILE:
			return new DudResource(resource.getRepository(), NavigatorTreeElementType.LOAD_CONFIGURATIONS);
		case BROWSER_TESTCASES:
			return new RepositoryResource(resource.getRepository());
		case BROWSER_TESTCASE:
			return new DudResource(resource.getRepository(), NavigatorTreeElementType.BROWSER_TESTCASES);
		}
		
		// Any type not listed above, including TRASH itself, ends here and reports no parent, the
		// same as ROOT.
		return null;
	}

	private NavigatorResource[] getChildren(NavigatorResource<?> resource) {
		switch (resource.getType()) {
		case ROOT:
			// A null repository is passed because wrap builds each RepositoryResource from the
			// repository element itself.
			return wrap(null, RepositoryManager.getInstance().getRepositoryList().toArray());
		case REPOSITORY: {
			List<NavigatorResource<?>> result = new ArrayList<>();

			result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.TESTCASES));
			result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.BROWSER_TESTCASES));
			result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.DATASETS));
			result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.LOAD_CONFIGURATIONS));
			result.add(new DudResource(resource.getRepository(), NavigatorTreeElementType.REPORTS));
			
			NavigatorResource<?> trash = new DudResource(resource.getRepository(), NavigatorTreeElementType.TRASH);
			// Checking for orphans repeats the orphan lookup each time a repository is expanded or
			// tested for children.
			if (getChildren(trash).length > 0) {
				// Only show the "orphan" folder if there are orphans
				result.add(trash);
			}
			return result.toArray(new NavigatorResource[0]);
		}
		case TESTCASES:
			return wrap(resource.getRepository(), resource.getRepository().getTestcaseList().toArray());
		case BROWSER_TESTCASES:
			return wrap(resource.getRepository(), resource.getRepository().getBrowserTestcaseList().toArray());
		case DATASETS:
			return wrap(resource.getRepository(), resource.getRepository().getDatasetList().toArray());
		case LOAD_CONFIGURATIONS:
			return wrap(resource.getRepository(), resource.getRepository().getProfileList().toArray());
		case REPORTS:
			// The report entries are three ReportConvenienceResource nodes distinguished only by
			// the indexes 0, 1 and 2.
			return	new NavigatorResource[] {
						new ReportConvenienceResource(resource.getRepository(), 0),
						new ReportConvenienceResource(resource.getRepository(), 1),
						new ReportConvenienceResource(resource.getRepository(), 2),
					};
		case LOAD_PROFILE:
			// The associated results are copied straight into an array without wrap, so they must
			// already be NavigatorResource objects.
			return ((LoadProfileResource)resource).getAssociatedLoadtestResults().toArray(new NavigatorResource[0]);
		case TRASH:
			return LoadtestResultResource.getOrphanLoadtestResults(resource.getRepository()).toArray(new NavigatorResource[0]);
		}
		
		// TESTCASE, DATASET, BROWSER_TESTCASE, LOAD_TEST_RESULT and the three report-kind types
		// are not handled above, so they end here as leaves with no children.
		return new NavigatorResource[0];
	}
	
	/**
	 * Wrap all of the things in a NavigatorResource object
	 */
	private static NavigatorResource<?> wrap(Repository repo, Object o) {
		// The order of the checks decides the wrapper when an object matches more than one type;
		// anything unmatched, including null, reaches the exception.
		if (o instanceof HTTPTestCase) {
			return new TestcaseResource(repo, (HTTPTestCase)o);
		} else if (o instanceof SteppedTestcase) {
			return new BrowserTestcaseResource(repo, (SteppedTestcase)o);
		} else if (o instanceof LoadProfile) {
			return new LoadProfileResource(repo, (LoadProfile)o);
		} else if (o instanceof LoadtestResult) {
			return new LoadtestResultResource(repo, (LoadtestResult)o);
		} else if (o instanceof DataSet) {
			return new DataSetResource(repo, (DataSet)o);
		} else if (o instanceof Repository) {
			return new RepositoryResource((Repository)o);
		}
		
		throw new IllegalArgumentException("Don't know how to handle: " + Utils.lookupClass(o));
	}

	private static NavigatorResource[] wrap(Repository repo, Object[] array) {
		// For example, a repository with two HTTP testcases yields a two-element array of
		// TestcaseResource objects, each carrying repo, and an empty input array gives an empty
		// result.
		NavigatorResource[] result = new NavigatorResource[array.length];
		for (int i=0; i<array.length; i++) {
			result[i] = wrap(repo, array[i]);
		}
		return result;
	}
}
