package com.dalvinia.trainer.playback;

import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * One pass of a virtual user through an HTTP test case: page by page, each transaction's request
 * assembled from its data sources and sent to its server, the response read, extractors and
 * validators run.
 */
class HttpTestcasePass {
	HttpTestcasePass(VirtualUser user, HTTPTestCase testcase, int number) {
		_user = user;
		_testcase = testcase;
		_result = new VirtualUser.PassResult(number, new HTTPTestCase(testcase.getName()));
	}

	VirtualUser.PassResult getResult() {
		return _result;
	}

	boolean run() throws InterruptedException {
		return false;
	}

	static void closeConnections(VirtualUser user) {
	}

	private final VirtualUser _user;
	private final HTTPTestCase _testcase;
	private final VirtualUser.PassResult _result;
}
