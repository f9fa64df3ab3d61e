/*
 * Undoable command that renames a dataset field inside the parameter references of the
 * repository's HTTP and browser testcases. Execute maps the old field name to the new one; undo
 * runs the same pass with the two names swapped.
 */
package com.webperfcenter.trainer.command;

import com.dalvinia.repository.Repository;
import com.webperfcenter.command.Command;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.param.ParamID;

/**
 * Rewrites the references of the repository's testcases to a dataset field, e.g. when the field is
 * renamed; undo rewrites them back.
 */
public class RewriteDatasetReferences implements Command {

	/** A command that points the references to the field old_name of the dataset at new_name. */
	public static RewriteDatasetReferences renameDatasetField(Repository repository, DataSet dataset, String old_name, String new_name) {
		return new RewriteDatasetReferences(repository, dataset, old_name, new_name);
	}

	/**
	 * Reached only through the renameDatasetField factory.
	 */
	private RewriteDatasetReferences(Repository repository, DataSet dataset, String old_field, String new_field) {
		_repository = repository;
		_dataset = dataset;
		_old_field = old_field;
		_new_field = new_field;
	}

	public void execute() {
		rewrite(_old_field, _new_field);
	}

	public void undo() {
		rewrite(_new_field, _old_field);
	}

	private void rewrite(final String from, final String to) {
		// The dataset name is read at each run, so matching uses the name the dataset has at that
		// moment.
		final String dataset_name = _dataset.getName();
		DataSetUsageLocator.rewriteReferencesToDataSet(_dataset, _repository.getTestcaseList(), _repository.getBrowserTestcaseList(),
			new DataSetUsageLocator.ParamIDRewriter() {
				public boolean rewrite(ParamID id) {
					// Only ids that name this dataset and the from field are renamed. Returning
					// true marks an id as changed; false passes it over.
					if (!dataset_name.equals(id.getDataset()) || !from.equals(id.getField()))
						return false;
					id.rename(dataset_name, to);
					return true;
				}
			});
	}

	private final Repository _repository;
	private final DataSet _dataset;
	private final String _old_field;
	private final String _new_field;
}
