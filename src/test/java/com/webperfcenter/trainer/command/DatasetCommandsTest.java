/*
 * Checks two undoable commands on dataset references. RewriteDatasetReferences renames a field
 * inside a repository's testcases, and AdjustDataSetLifespanCommand sets the lifespan of the
 * datasets a testcase reads. Each test runs execute and then undo, inspecting the model objects
 * directly.
 */
package com.webperfcenter.trainer.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;

import org.junit.jupiter.api.Test;

class DatasetCommandsTest
{
	@Test
	void renamingAFieldRewritesTheReferencesAndUndoRestoresThem()
	{
		WptRepository repository = new WptRepository();
		DataSet users = new DataSet("Users", new String[] { "name" }, new byte[][][] { new byte[0][] });
		repository.addDataset(users);
		// The same ParamID object is checked afterwards, so the rename has to change it in place.
		ParamID reference = new ParamID("Users", "name");
		HTTPTestCase testcase = new HTTPTestCase("Login");
		// The testcase refers to the field only through its identity's DatasetParameterSource,
		// which is where the rename has to find it.
		testcase.setIdentity(null, new SimpleIdentity(new DatasetParameterSource(reference), null, null, null));
		repository.addTestcase(testcase);
		RewriteDatasetReferences rename = RewriteDatasetReferences.renameDatasetField(repository, users, "name", "login");

		rename.execute();
		assertEquals("login", reference.getField());
		rename.undo();
		assertEquals("name", reference.getField());
	}

	@Test
	void theDatasetsATestcaseReadsFollowItsUserStateAndUndoRestoresThem()
	{
		DataSet users = new DataSet("Users", new String[] { "name" }, new byte[][][] { new byte[0][] });
		DataSet unused = new DataSet("Cards", new String[] { "number" }, new byte[][][] { new byte[0][] });
		// Cards is not read by the testcase, so its single-use lifespan must stay as it is.
		unused.setLifespan(DataSet.LIFESPAN_SINGLE_USE);
		HTTPTestCase testcase = new HTTPTestCase("Login");
		testcase.setIdentity(null, new SimpleIdentity(new DatasetParameterSource(new ParamID("Users", "name")), null, null, null));
		// With user state kept after a loop, a dataset the testcase reads becomes per virtual
		// user.
		testcase.setKeepUserStateAfterLoop(true);
		AdjustDataSetLifespanCommand adjust = new AdjustDataSetLifespanCommand(testcase, List.of(users, unused));

		adjust.execute();
		assertEquals(DataSet.LIFESPAN_VIRTUAL_USER, users.getLifespan());
		assertEquals(DataSet.LIFESPAN_SINGLE_USE, unused.getLifespan());
		adjust.undo();
		// Undo puts back the lifespan Users had before execute, the LIFESPAN_TESTCASE it was
		// constructed with.
		assertEquals(DataSet.LIFESPAN_TESTCASE, users.getLifespan());
	}
}
