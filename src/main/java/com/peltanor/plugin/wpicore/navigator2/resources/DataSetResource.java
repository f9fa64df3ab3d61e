/*
 * Presents one DataSet from a Repository as a navigator entry and finds the testcases that use it.
 * beneficiaries scans the repository's HTTP and browser testcases for references to the dataset.
 * setName uses that result to choose which testcases get their references rewritten, and
 * getToolTipText uses it to list the users. The dataset editor is opened and looked up through a
 * DatasetEditorInput built from the repository file path and the dataset's current name. Equality
 * rests on the dataset's identity, as in BrowserTestcaseResource.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInput;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class DataSetResource extends NavigatorResource<Void> {

	private Repository _repository;
	private DataSet _dataset;

	public DataSetResource(Repository repository, DataSet dataset) {
		_repository = repository;
		_dataset = dataset;
	}

	/**
	 * Identity comparison means a renamed dataset still matches wrappers created before the
	 * rename.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!o.getClass().equals(this.getClass())) {
			return false;
		} else {
			DataSetResource other = (DataSetResource) o;
			if (_dataset == other._dataset)
				return true;
			else
				return false;
		}
	}

	public int hashCode() {
		// identity based, so renaming does not change the hash
		return getClass().hashCode() ^ System.identityHashCode(_dataset);
	}

	public OpenWith defaultEditor() {
		return OpenWith.DATASET_EDITOR;
	}

	public boolean canOpen(OpenWith open_with) {
		switch (open_with) {
		case DATASET_EDITOR:
			return true;
		}
		return false;
	}

	/**
	 * Only DATASET_EDITOR is handled. The editor id string must match the registered dataset
	 * editor. A PartInitException is logged and reported as false.
	 */
	public boolean open(OpenWith open_with) {
		try {
			switch (open_with) {
			case DATASET_EDITOR:
				PlatformUI
						.getWorkbench()
						.getActiveWorkbenchWindow()
						.getActivePage()
						.openEditor(
								new DatasetEditorInput(_repository
										.getFilePath(), _dataset.getName()),
								"com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor");
				return true;
			}
			return false;
		} catch (PartInitException e) {
			Debug.log.out("Couldn't open dataset editor - ", e);
			return false;
		}
	}

	/**
	 * Builds the input the same way open does, from the current name, so it finds an editor opened
	 * under the same file path and name.
	 */
	public IEditorPart findEditor(IWorkbenchPage page) {
		return page.findEditor(new DatasetEditorInput(_repository.getFilePath(),
				_dataset.getName()));
	}

	public NavigatorTreeElementType getType() {
		return NavigatorTreeElementType.DATASET;
	}

	public Object getObject() {
		return _dataset;
	}

	/**
	 * The copy keeps the original dataset's name.
	 */
	public Serializable getCopy() {
		return DataSet.copy(_dataset, _dataset.getName());
	}

	public Void delete() {
		_repository.removeDataset(_dataset);
		return null;
	}

	public void restore(Void v) {
		_repository.addDataset(_dataset);
	}

	public String getName() {
		return _dataset.getName();
	}

	public ResourceMetadata getMetadata() {
		return _dataset.getMetadata();
	}

	public SortOrder getSortOrder() {
		return getMetadata().isNew() ? SortOrder.NEWLY_CREATED
				: SortOrder.WITHOUT_TIMESTAMP;
	}

	/**
	 * Wrappers are created fresh on each call. The HashSet still removes duplicates because equals
	 * and hashCode compare the wrapped objects by identity.
	 */
	public NavigatorSelection beneficiaries() {
		Set<NavigatorResource> resources = new HashSet<NavigatorResource>();
		for (HTTPTestCase tc : getRepository().getTestcaseList()) {
			if (DataSetUsageLocator.findReferencedDatasets(getRepository(), tc)
					.contains(_dataset))
				resources.add(new TestcaseResource(getRepository(), tc));
		}
		for (SteppedTestcase tc : getRepository().getBrowserTestcaseList()) {
			if (DataSetUsageLocator.findReferencedDataset(getRepository(), tc)
					.contains(getDataset()))
				resources.add(new BrowserTestcaseResource(getRepository(), tc));
		}
		return new NavigatorSelection(resources);
	}

	/**
	 * Splits the beneficiaries into HTTP testcases and browser testcases using the null-returning
	 * accessors of each resource type. References are rewritten before the dataset is renamed,
	 * while _dataset.getName() still gives the old name that rewriteDatasetName needs. When
	 * rewrite_references is false, the lists are still built but only the name changes.
	 */
	public void setName(String new_name, boolean rewrite_references) {
		ArrayList<HTTPTestCase> tcs = new ArrayList<HTTPTestCase>();
		ArrayList<SteppedTestcase> btcs = new ArrayList<SteppedTestcase>();
		for (Object item : beneficiaries().getResources()) {
			NavigatorResource resource = (NavigatorResource) item;
			if (resource.getTestcase() != null)
				tcs.add(resource.getTestcase());
			if (resource.getBrowserTestcase() != null)
				btcs.add(resource.getBrowserTestcase());
		}

		if (rewrite_references)
			DataSetUsageLocator.rewriteReferencesToDataSet(getDataset(), tcs,
					btcs, DataSetUsageLocator.rewriteDatasetName(_dataset
							.getName(), new_name));
		_dataset.setName(new_name);
	}

	/**
	 * Includes this dataset's own name among those of every dataset in the repository.
	 */
	public List<String> getRelatedNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (DataSet ds : _repository.getDatasetList())
			result.add(ds.getName());
		return result;
	}

	public ISelection getSelection() {
		return new DatasetSelection(_dataset, _repository);
	}

	public HTTPTestCase getTestcase() {
		return null;
	}

	public SteppedTestcase getBrowserTestcase() {
		return null;
	}

	public DataSet getDataset() {
		return _dataset;
	}

	public LoadProfile getLoadProfile() {
		return null;
	};

	public LoadtestResult getLoadtestResult() {
		return null;
	};

	public Repository getRepository() {
		return _repository;
	}

	public boolean offerEditOptions() {
		return true;
	}

	/**
	 * For example, a dataset "Users" with 3 fields and 10 rows that is reusable gives "Users (3 x
	 * 10)", then "Lifespan: " with the descriptor and ", Reusable", a blank line, and any usage
	 * lines. The final trim removes trailing newlines. beneficiaries is recomputed on every call
	 * here.
	 */
	public String getToolTipText() {
		StringBuilder result = new StringBuilder();

		result.append(getName());
		result.append(" (").append(_dataset.getNumberFields()).append(" x ")
				.append(_dataset.getNumberRows()).append(")");

		result.append("\n");
		result.append(TextFactory.getText("Lifespan")).append(": ");
		// Maps the stored lifespan ID to an index, then the index to its display descriptor.
		result.append(
				DataSet.getLifespanDescriptorForIndex(DataSet
						.getLifespanIndexForID(_dataset.getLifespan())));
		if (_dataset.isReusable()) {
			result.append(", ");
			result.append(TextFactory.getText("Reusable"));
		}
		if (_dataset.isSharable()) {
			result.append(", ");
			result.append(TextFactory.getText("Sharable"));
		}
		result.append("\n\n");
		if (beneficiaries().size() > 0) {
			result.append(TextFactory.getText("Used_by_X",
					new Object[] { beneficiaries().summarize(true) }));
			result.append("\n");

			// With a single user the summary line already names it, so individual names are listed
			// only when there are two or more.
			if (beneficiaries().size() > 1) {
				// list the individual beneficiaries
				for (NavigatorResource resource : (List<NavigatorResource>) beneficiaries().toList()) {
					result.append(resource.getName());
					result.append("\n");
				}
			}
		}
		return result.toString().trim();
	}

}
