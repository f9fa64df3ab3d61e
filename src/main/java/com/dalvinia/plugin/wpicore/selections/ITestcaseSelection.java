/*
 * Minimal view of a selection: the testcase it refers to and its repository.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

public interface ITestcaseSelection {
	public ITestcase getITestcase();
	public Repository getRepository();
}
