/*
 * Wraps a set of navigator resources as a JFace structured selection. It can be built from a tree
 * viewer selection, from a collection of resources or from one resource, and
 * resolveAsNavigatorSelection converts other repository-based selection kinds into it. The backing
 * set is never changed after construction: every filter or transform (type subset, folder
 * expansion, dud stripping, closed-repository stripping, openable subset, beneficiaries) returns a
 * new NavigatorSelection. The typed getters collect model objects of a class found in a resource
 * itself, in its wrapped object or in its repository. The selection methods work on a copy of the
 * set, so their order is HashSet order, not tree order, and equality compares the sets.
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
import com.peltanor.plugin.wpicore.navigator2.resources.RepositoryResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NavigatorSelection implements IStructuredSelection {

	/**
	 * Being a set, repeated resources collapse to one and the original order is lost. The
	 * constructors are the only code that fills it.
	 */
	private Set<NavigatorResource> _tree_selection;
	
	
	// ****************************
	// ***** CONSTRUCTORS
	
	/*
	 * Package constructor from a tree viewer selection
	 */
	NavigatorSelection(IStructuredSelection tree_selection) {
		// Copies the viewer's elements into a set, so an element selected twice appears once.
		_tree_selection = new HashSet<NavigatorResource>(tree_selection.toList());
	}

	/*
	 * Construct from another collection of Resources.
	 */
	public NavigatorSelection(Collection<? extends NavigatorResource> resources) {
		_tree_selection = new HashSet<NavigatorResource>(resources);
	}
	
	public NavigatorSelection(NavigatorResource singleton) {
		_tree_selection = new HashSet<NavigatorResource>();
		_tree_selection.add(singleton);	
	}
	
	/**
	 * Returns the input unchanged when it is none of the listed kinds or yields no resources, such
	 * as an empty multi-element selection; otherwise it returns a new NavigatorSelection. The
	 * instanceof checks run in order, so a selection that implements several of these types is
	 * resolved by the first one that matches. A multi-element selection adds one TestcaseResource
	 * for the root testcase of each element.
	 */
	public static ISelection resolveAsNavigatorSelection(ISelection selection) {
		Set<NavigatorResource> resources = new HashSet<NavigatorResource>();
		// If the selection is a repo-based class - i.e., single or multi testcases, datasets, LPs or results - then
		// We'll resolve it as a NavigatorSelection.
		if (selection instanceof ISingleTestcaseElementSelection) {
			ISingleTestcaseElementSelection tc_selection = (ISingleTestcaseElementSelection) selection;
			resources.add(new TestcaseResource(tc_selection.getRepository(), tc_selection.getRootTestcase()));
		}
		else if (selection instanceof DatasetSelection) {
			DatasetSelection ds_selection = (DatasetSelection) selection;
			resources.add(new DataSetResource(ds_selection.getRepository(), ds_selection.getDataset()));
		}
		else if (selection instanceof LoadProfileSelection) {
			LoadProfileSelection lp_selection = (LoadProfileSelection) selection;
			resources.add(new LoadProfileResource(lp_selection.getRepository(), lp_selection.getLoadProfile()));
		}
		else if (selection instanceof ResultsSelection) {
			ResultsSelection result_selection = (ResultsSelection) selection;
			resources.add(new LoadtestResultResource(result_selection.getRepository(), result_selection.getResult()));
		}
		else if (selection instanceof IMultipleTestcasesMultipleElementsSelection) {
			IMultipleTestcasesMultipleElementsSelection elements_selection = (IMultipleTestcasesMultipleElementsSelection) selection;
			for (ISingleTestcaseElementSelection tc_selection : elements_selection.getSelectedElements()) {
				resources.add(new TestcaseResource(tc_selection.getRepository(), tc_selection.getRootTestcase()));
			}
		}
		
		if (resources.size() > 0) {
			selection = new NavigatorSelection(resources);
		}
		return selection;
	}
	

	
	// ****************************
	// ***** METHODS
	
	@Override
	public boolean isEmpty() {
		return _tree_selection.isEmpty();
	}
	
	// False if any selected repository is not write-enabled, true otherwise (also when none is selected).
	public boolean selectionIsWriteEnabled() {
		// Repositories are gathered from every selected resource, not only from repository nodes.
		// A single testcase inside a read-only repository therefore makes this false.
		for (Repository r : getSelectedRepositories()) {
			if (!r.isWriteEnabled()) {
				return false;
			}
		}
		return true;
	}
	
	/*
	 * The subset of resources of the given type
	 */
	public NavigatorSelection getSubsetByType(NavigatorTreeElementType type) {
		Set<NavigatorResource> result = new HashSet<NavigatorResource>();
		for (NavigatorResource resource : getResources()) {
			// The result may be empty; it is still returned as a selection, not as null.
			if (resource.getType() == type) {
				result.add(resource);
			}
		}
		return new NavigatorSelection(result);
	}
	
	/**
	 * Selecting a testcase yields its repository node here, because repositories are collected
	 * from all selected resources. Read-only ones are dropped.
	 */
	public NavigatorSelection getWritableRepositorySelection() {
		Set<RepositoryResource> result = new HashSet<RepositoryResource>();
		for (Repository repo : getSelectedRepositories()) {
			if (repo.isWriteEnabled()) {
				result.add(new RepositoryResource(repo));
			}
		}
		return new NavigatorSelection(result);
	}
	
	public Set<RepositoryResource> getSelectedRepositoryResources() {
		return getSelectedOfClass(RepositoryResource.class, _tree_selection);
	}
	
	/**
	 * Each selected resource contributes its repository, so a selection holding only a dataset
	 * still returns that dataset's repository.
	 */
	public Set<WptRepository> getSelectedRepositories() {
		return getSelectedOfClass(WptRepository.class, _tree_selection);
	}

	public Set<ITestcase> getSelectedTestcases() {
		return getSelectedOfClass(ITestcase.class, _tree_selection);
	}
	
	public Set<HTTPTestCase> getSelectedHttpTestcases() {
		return getSelectedOfClass(HTTPTestCase.class, _tree_selection);
	}

	public Set<BrowserTestcase> getSelectedBrowserTestcases() {
		return getSelectedOfClass(BrowserTestcase.class, _tree_selection);
	}
	
	public Set<DataSet> getSelectedDatasets() {
		return getSelectedOfClass(DataSet.class, _tree_selection);
	}
	
	public Set<LoadProfile> getSelectedLoadProfiles() {
		return getSelectedOfClass(LoadProfile.class, _tree_selection);
	}
	
	public Set<LoadtestResult> getSelectedLoadtestResults() {
		return getSelectedOfClass(LoadtestResult.class, _tree_selection);
	}
	
	/**
	 * A null open_with means each resource is checked against its own default editor. Folders are
	 * expanded first, so selecting a repository tests each of its testcases individually rather
	 * than the repository node.
	 */
	public NavigatorSelection getOpenableWith(NavigatorResource.OpenWith open_with) {
		Set<NavigatorResource> result = new HashSet<NavigatorResource>();
		// Expand folders to check for openable-ness
		for (NavigatorResource resource : expandFolders().getResources()) {
			if (resource.canOpen(open_with == null ? resource.defaultEditor() : open_with)) {
				result.add(resource);
			}
		}
		return new NavigatorSelection(result);
	}

	@Override
	public int hashCode() {
		// Derived from the resource set, matching equals, which compares the two sets.
		return _tree_selection.hashCode() ^ this.getClass().hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NavigatorSelection)) {
			return false;
		}
		else {
			return _tree_selection.equals(((NavigatorSelection)o)._tree_selection);
		}
	}

	@Override
	public String toString() {
		return summarize(false);
	}

	public String summarize(boolean put_quotes_on_singular_selection) {
		return NavigatorUtils.summarizeCollection(this, put_quotes_on_singular_selection);
	}
	
	/*
	 * For internal use only, please! Just use the NavigatorSelection as a selection.
	 */
	public Set<NavigatorResource> getResources() {
		// Returns a copy, so callers cannot change this selection through the result.
		return new HashSet<NavigatorResource>(_tree_selection);
	}
	
	
	// ****************************
	// ***** SELECTION MINGING
	
	public NavigatorSelection beneficiaries() {
		// The union of every resource's beneficiaries, with duplicates merged by the set.
		HashSet<NavigatorResource> bs = new HashSet<NavigatorResource>();
		for (NavigatorResource r : getResources()) {
			bs.addAll(r.beneficiaries().getResources());
		}
		return new NavigatorSelection(bs);
	}
	
	
	/**
	 * Leaves every other resource as it is; only DudResource instances are removed.
	 */
	public NavigatorSelection stripDuds() {
		Set<NavigatorResource> result = new HashSet<NavigatorResource>();
		for (NavigatorResource resource : _tree_selection) {
			if (!(resource instanceof DudResource)) {
				result.add(resource);
			}
		}
		return new NavigatorSelection(result);
	}
		
	/*
	 * Replace all folder-equivalent types with individual leaf-type resources 
	 */
	public NavigatorSelection expandFolders() {
		Set<NavigatorResource> expanded_selection = new HashSet<NavigatorResource>();
		for (NavigatorResource resource : _tree_selection) {
			Repository repository = resource.getRepository();
			if (resource instanceof RepositoryResource) {
				for (HTTPTestCase testcase : repository.getTestcaseList()) {
					expanded_selection.add(new TestcaseResource(repository, testcase));
				}
				for (BrowserTestcase testcase : repository.getBrowserTestcaseList()) {
					// The cast requires each browser testcase in the repository to be a
					// SteppedTestcase.
					expanded_selection.add(new BrowserTestcaseResource(repository, (SteppedTestcase)testcase));
				}
			}
			else if (resource instanceof DudResource && resource.getType().equals(NavigatorTreeElementType.BROWSER_TESTCASES)) {
				for (BrowserTestcase testcase : repository.getBrowserTestcaseList()) {
					expanded_selection.add(new BrowserTestcaseResource(repository, (SteppedTestcase)testcase));
				}
			}
			else if (resource instanceof DudResource && resource.getType().equals(NavigatorTreeElementType.TESTCASES)) {
				for (HTTPTestCase testcase : repository.getTestcaseList()) {
					expanded_selection.add(new TestcaseResource(repository, testcase));
				}
			}
			else if (resource instanceof DudResource && resource.getType().equals(NavigatorTreeElementType.DATASETS)) {
				for (DataSet set : repository.getDatasetList()) {
					expanded_selection.add(new DataSetResource(repository, set));
				}
			}
			else if (resource instanceof DudResource && resource.getType().equals(NavigatorTreeElementType.LOAD_CONFIGURATIONS)) {
				for (LoadProfile profile : repository.getProfileList()) {
					expanded_selection.add(new LoadProfileResource(repository, profile));
				}
			}
			else if (resource instanceof LoadProfileResource) {
				for (LoadtestResult result : repository.getTestResultList()) {
					// Results are matched to the profile with equals, so only results whose load
					// profile equals the selected one are added.
					if (result.getLoadProfile().equals(resource.getLoadProfile())) {
						expanded_selection.add(new LoadtestResultResource(repository, result));
					}
				}
			}
			else {
				if (!(resource instanceof DudResource)) {
					expanded_selection.add(resource);
				}
			}
		}
		return new NavigatorSelection(expanded_selection);
	}
	
	public NavigatorSelection stripClosedRepositories() {
		Set<NavigatorResource> result = new HashSet<NavigatorResource>();
		for (NavigatorResource resource : _tree_selection) {
			// Resources without a repository are kept; only those whose repository is closed are
			// dropped.
			if (!(resource.getRepository() != null && resource.getRepository().isClosed())) {
				result.add(resource);
			}
		}
		return new NavigatorSelection(result);
	}
	
	/**
	 * True as soon as one resource offers edit options, and false for an empty selection.
	 */
	public boolean offerEditOptions() {
		for (NavigatorResource elem : getResources()) {
			if (elem.offerEditOptions()) {
				return true;
			}
		}
		return false;
	}
	
	// ****************************
	// ***** INTERNAL HIDDEN METHODS
	
	// Hidden methods
	private static <T> Set<T> getSelectedOfClass(Class<T> the_class, Set<NavigatorResource> selection) {
		Set<T> filtered_collection = new HashSet<T>();
		for (NavigatorResource elem : selection) {
			if (the_class.isInstance(elem)) {
				filtered_collection.add((T)elem);
			}
			if (the_class.isInstance(elem.getObject())) {
				filtered_collection.add((T)elem.getObject());
			}
			if (the_class.isInstance(elem.getRepository())) {
				filtered_collection.add((T)elem.getRepository());
			}
		}
		return Collections.unmodifiableSet(filtered_collection);
	}
	
	
	@Override
	public Object getFirstElement() {
		// Iterates a fresh HashSet copy, so with several resources the "first" one is whichever
		// the hash order gives. It is null when the selection is empty.
		for (Iterator i = getResources().iterator(); i.hasNext();) {
			return i.next();
		}
		return null;
	}
	
	@Override
	public Iterator iterator() {
		// Iterates a copy, so the iterator's remove cannot change this selection.
		return getResources().iterator();
	}

	@Override
	public int size() {
		return getResources().size();
	}

	@Override
	public Object[] toArray() {
		return getResources().toArray();
	}

	@Override
	public List toList() {
		// A new list on each call, in HashSet order, that the caller may freely change.
		return new ArrayList<NavigatorResource>(getResources());
	}

}
