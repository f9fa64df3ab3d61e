/*
 * Checks that a load profile is refused while its testcase's identity reads the user name from an
 * empty dataset, and that preflight passes once the dataset holds a value.
 */
package com.dalvinia.analyzer.testvalidation;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

import org.junit.jupiter.api.Test;

class TestcasePreparationTest
{
	/** A repository with a testcase whose identity reads its user name from the dataset Users. */
	private static WptRepository repositoryWithUsers(String... names)
	{
		WptRepository repository = new WptRepository();
		// Starts with one column and no values; setValues on column 0 then fills it with the names
		// passed in, which is none for the first call.
		DataSet users = new DataSet("Users", new String[] { "name" }, new byte[][][] { new byte[0][] });
		users.setValues(0, List.of(names));
		repository.addDataset(users);
		HTTPTestCase testcase = new HTTPTestCase("Login");
		// The identity's user name comes from the dataset column, which is what ties the dataset
		// to the testcase in validation.
		testcase.setIdentity(null, new SimpleIdentity(new DatasetParameterSource(new ParamID("Users", "name")), null, null, null));
		repository.addTestcase(testcase);
		return repository;
	}

	@Test
	void aProfileWhoseTestcaseReadsAnEmptyDatasetIsRefused()
	{
		WptRepository repository = repositoryWithUsers();
		LoadProfile profile = new LoadProfile("Peak");
		profile.add(new LoadProfileEntry(repository.getTestcaseList().get(0)));

		assertThrows(ReplayValidationFailure.class, () -> TestcasePreparation.validateForLoadTest(repository, profile));

		repository.getDataset("Users").setValues(0, List.of("alice"));
		// Passes by returning normally; any exception would fail the test.
		TestcasePreparation.preflightForLoadTest(repository, profile);
	}
}
