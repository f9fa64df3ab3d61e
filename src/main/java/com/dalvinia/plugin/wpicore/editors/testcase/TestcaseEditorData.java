/*
 * Immutable pair of a test case and its repository. The package-private constructor throws
 * NullPointerException naming whichever argument is null, so neither public field is ever null.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;

public class TestcaseEditorData
{
	public final HTTPTestCase testcase;
	public final Repository repository;
	TestcaseEditorData(HTTPTestCase testcase, Repository repo)
	{
		if(testcase == null)
		{
			throw new NullPointerException("testcase");
		}
		this.testcase = testcase;
		if(repo == null)
		{
			throw new NullPointerException("repository");
		}
		this.repository = repo;
	}

}
