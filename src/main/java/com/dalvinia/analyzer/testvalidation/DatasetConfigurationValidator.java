/*
 * A testcase-enumeration callback that looks up, for each testcase, the datasets it references in
 * the repository. Every dataset with zero rows is reported to the listener as a localized message.
 * Whether checking stops at the first empty dataset is up to the listener.
 */
package com.dalvinia.analyzer.testvalidation;

import com.dalvinia.repository.Repository;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;
import com.webperfcenter.util.TextFactory;

/**
 * Checks, for each testcase enumerated, that the datasets it reads hold rows; each one that does not
 * is told to the listener.
 */
public class DatasetConfigurationValidator extends TestCaseEnumerationAdapter {

	public DatasetConfigurationValidator(Repository repository, ReplayInvalidationListener listener) {
		_repository = repository;
		_listener = listener;
	}

	@Override
	public void testCase(HTTPTestCase testcase, int number) {
		// The base listener throws ReplayValidationFailure, which ends this loop and the
		// enumeration at the first empty dataset. A listener that returns lets the loop go on, so
		// one testcase can yield several messages.
		for (DataSet dataset : DataSetUsageLocator.findReferencedDatasets(_repository, testcase))
			if (dataset.getNumberRows() == 0)
				_listener.replayConditionFailed(TextFactory.getText("DatasetConfigurationValidator.empty_dataset", dataset.getName()));
	}

	private final Repository _repository;
	private final ReplayInvalidationListener _listener;
}
