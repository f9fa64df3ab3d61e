package com.webperfcenter.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.webperfcenter.trainer.model.HTTPTestCase;

class DataSetUsageLocatorTest {

	@Test
	void renamingADatasetRewritesTheReferences() {
		DataSet users = new DataSet("users", new String[] { "login" }, new byte[][][] { {} });
		ParamID login = new ParamID("users", "login");
		HTTPTestCase testcase = new HTTPTestCase("signin");
		testcase.setDynaTraceVUPropertyHint(new DatasetParameterSource(login));
		List<HTTPTestCase> testcases = List.of(testcase);

		assertTrue(DataSetUsageLocator.isInUse(users, testcases, Collections.emptyList()));
		DataSetUsageLocator.rewriteReferencesToDataSet(users, testcases, Collections.emptyList(), DataSetUsageLocator.rewriteDatasetName("users", "people"));
		users.setName("people");

		assertEquals("people", login.getDataset());
		assertTrue(DataSetUsageLocator.isInUse(users, testcases, Collections.emptyList()));
		assertFalse(DataSetUsageLocator.isInUse(new DataSet("users", new String[0], new byte[0][][]), testcases, Collections.emptyList()));
	}
}
