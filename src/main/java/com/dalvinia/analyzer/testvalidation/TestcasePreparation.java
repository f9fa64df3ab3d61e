/*
 * Static checks run on a load profile before a load test: every dataset the profile's testcases
 * reference in the repository must hold at least one row. Both entry points run the same check and
 * throw on the first empty dataset, so callers see one problem at a time.
 */
package com.dalvinia.analyzer.testvalidation;

import com.dalvinia.repository.Repository;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;

/**
 * Checks a load profile before its test: the datasets its testcases read must hold rows.
 */
public class TestcasePreparation {

	/**
	 * Only static methods, so no instances.
	 */
	private TestcasePreparation() {
	}

	/**
	 * Checks the profile while it is edited and before the test is prepared.
	 * @throws ReplayValidationFailure naming the first problem found
	 */
	public static void validateForLoadTest(Repository repository, LoadProfile profile) {
		// Throws on the first empty dataset found, so a second empty dataset is reported only once
		// the first one holds rows.
		for (DataSet dataset : DataSetUsageLocator.findReferencedDatasets(repository, profile))
			if (dataset.getNumberRows() == 0)
				throw new ReplayValidationFailure(TextFactory.getText("DatasetConfigurationValidator.empty_dataset", dataset.getName()));
	}

	/**
	 * Checks the profile again right before the test starts, since the datasets may have changed
	 * while the engines were prepared.
	 * @throws ReplayValidationFailure naming the first problem found
	 */
	public static void preflightForLoadTest(Repository repository, LoadProfile profile) {
		// Repeats the lookup in the repository, so it sees rows removed since the earlier check.
		validateForLoadTest(repository, profile);
	}
}
