/*
 * Checks that the bandwidth analyzer, given two downloads in one testcase, picks the larger
 * response as its best candidate rather than the quicker one.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.TransactionTimingInfo;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.Collections;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (the Maven build runs the tests under xvfb-run).
 */
class BandwidthTransactionAnalyzerTest
{
	/**
	 * Builds a transaction that carries only timing metrics, with the third argument fixed at 100,
	 * so callers vary just the size and the fourth argument.
	 */
	private static HttpTransaction received(long size, long end)
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setMetrics(new TransactionTimingInfo(0, 0, 100, end, size));
		return txn;
	}

	@Test
	void aTieGoesToTheLargestResponseNotTheFastest()
	{
		// 1 MB over 10 s, then 200 KB over 0.1 s
		HttpTransaction larger = received(1048733, 10100);
		HttpTransaction faster = received(204956, 200);
		HTTPTestCase testcase = new HTTPTestCase("Downloads");
		testcase.add(new WebPage(larger));
		testcase.add(new WebPage(faster));

		// An empty rule list and a filter that accepts every transaction leave both pages as
		// candidates; dispose is called once the check is done.
		BandwidthTransactionAnalyzer analyzer = new BandwidthTransactionAnalyzer(Collections.<ToggleRule>emptyList(),
				txn -> true, Display.getDefault(), Collections.singletonList(testcase));
		assertSame(larger, analyzer.getBestCandidate());
		analyzer.dispose();
	}
}
