/*
 * Checks that renaming a dataset through its navigator resource renames the dataset, and that the
 * boolean argument decides whether parameter references in test cases are rewritten to the new
 * name.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;

class DataSetResourceTest {

	@Test
	void renamingADatasetInTheNavigatorRewritesTheReferencesWhenAsked() {
		WptRepository repository = new WptRepository();
		DataSet users = new DataSet("users", new String[] { "login" }, new byte[][][] { {} });
		repository.addDataset(users);
		ParamID login = new ParamID("users", "login");
		HTTPTestCase testcase = new HTTPTestCase("signin");
		// The test case refers to the dataset through the ParamID held by this source, so a
		// rewrite shows up on login itself.
		testcase.setDynaTraceVUPropertyHint(new DatasetParameterSource(login));
		repository.addTestcase(testcase);
		DataSetResource resource = new DataSetResource(repository, users);

		// With true, references held in the repository's test cases follow the new name.
		resource.setName("people", true);
		assertEquals("people", users.getName());
		assertEquals("people", login.getDataset());

		// With false, only the dataset is renamed and login keeps the old name, so the reference
		// no longer matches it.
		resource.setName("members", false);
		assertEquals("members", users.getName());
		assertEquals("people", login.getDataset());
	}
}
