/*
 * Undoable command. On execute it finds which of the given datasets the testcase references,
 * records their current lifespans, and sets the lifespan chosen from the testcase's
 * keep-state-after-loop flag. Undo writes the recorded values back and forgets them.
 */
package com.webperfcenter.trainer.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.webperfcenter.command.Command;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Fits the lifespan of the datasets a testcase reads to how the testcase keeps its user state: a
 * testcase that keeps the state after its loops takes a row for the whole virtual user, one that
 * resets it takes a new row for each run of the testcase.
 */
public class AdjustDataSetLifespanCommand implements Command {

	public AdjustDataSetLifespanCommand(HTTPTestCase testcase, List<DataSet> datasets) {
		_testcase = testcase;
		// Copied, so later changes to the caller's list do not change which datasets the command
		// touches.
		_datasets = new ArrayList<DataSet>(datasets);
	}

	public void execute() {
		int lifespan = _testcase.isKeepUserStateAfterLoop() ? DataSet.LIFESPAN_VIRTUAL_USER : DataSet.LIFESPAN_TESTCASE;
		// Cleared so that undo restores only the lifespans in force just before this run of
		// execute.
		_old_lifespans.clear();
		for (DataSet dataset : _datasets) {
			if (!isUsed(dataset))
				continue;
			_old_lifespans.put(dataset, Integer.valueOf(dataset.getLifespan()));
			dataset.setLifespan(lifespan);
		}
	}

	public void undo() {
		for (Map.Entry<DataSet, Integer> entry : _old_lifespans.entrySet())
			entry.getKey().setLifespan(entry.getValue().intValue());
		_old_lifespans.clear();
	}

	/**
	 * Walks the testcase's parameter references through the locator's rewrite pass only to look.
	 * The visitor reads each id, marks a hit and always returns false.
	 */
	private boolean isUsed(final DataSet dataset) {
		// A one-element array lets the anonymous class set a flag that the enclosing method then
		// reads.
		final boolean[] used = { false };
		DataSetUsageLocator.rewriteReferencesToDataSet(dataset, java.util.Collections.singletonList(_testcase),
			java.util.Collections.emptyList(), new DataSetUsageLocator.ParamIDRewriter() {
				public boolean rewrite(ParamID id) {
					used[0] |= id.usesDataSet(dataset);
					return false;
				}
			});
		return used[0];
	}

	private final HTTPTestCase _testcase;
	private final List<DataSet> _datasets;
	private final Map<DataSet, Integer> _old_lifespans = new LinkedHashMap<DataSet, Integer>();
}
