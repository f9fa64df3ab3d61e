/*
 * A holder that pairs the replayed copy of a testcase with its load test result and start time,
 * and keeps a link back to the testcase it came from. Every field is final and set only by the
 * constructor. The name and string form come from the replayed copy, not from the parent.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import java.util.Date;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * One replay of a testcase: the testcase as replayed (its own pages and transactions), the
 * result (errors, measurements) and the testcase it is a replay of.
 */
public class HTTPTestCaseReplay implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No argument is checked; a null testcase makes getName and toString throw a
	 * NullPointerException.
	 */
	public HTTPTestCaseReplay(HTTPTestCase parent, HTTPTestCase testcase, LoadtestResult result, Date start_time) {
		_parent = parent;
		_testcase = testcase;
		_result = result;
		_start_time = start_time;
	}

	public String getName() {
		return _testcase.getName();
	}

	/** The testcase this is a replay of. */
	public HTTPTestCase getParent() {
		return _parent;
	}

	/** The testcase as replayed. */
	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	public LoadtestResult getResult() {
		return _result;
	}

	public Date getStartTime() {
		return _start_time;
	}

	@Override
	public String toString() {
		return getName();
	}

	private final HTTPTestCase _parent;
	private final HTTPTestCase _testcase;
	private final LoadtestResult _result;
	private final Date _start_time;
}
