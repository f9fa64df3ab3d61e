/*
 * Checks that TestcaseElementFacade compares a replayed element's size with the recorded element
 * it stands for, and compares nothing while the recorded testcase is shown. The recorded and the
 * replayed testcase each hold one page with a single transaction of id 7. The bodies are 10 and 20
 * bytes long, so the difference checked is 10.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestcaseElementFacadeTest
{
	@TempDir
	Path _dir;

	/**
	 * A GET with a 200 OK response whose body is the UTF-8 bytes of body; the id is set explicitly
	 * so that the recorded and replayed transactions can share it.
	 */
	private static HttpTransaction transaction(int id, String body)
	{
		HttpTransaction txn = new HttpTransaction(HttpRequestFactory.createGET("http://shop.example/" + id),
			HttpResponseFactory.createOkBody(body.getBytes(StandardCharsets.UTF_8)), false);
		txn.setTransactionId(id);
		return txn;
	}

	@Test
	void aReplayedElementIsComparedWithTheRecordedOne() throws Exception
	{
		HTTPTestCase recorded = new HTTPTestCase("Shop");
		HttpTransaction recorded_txn = transaction(7, "0123456789");
		recorded.add(new WebPage(recorded_txn));
		HTTPTestCase replayed = new HTTPTestCase("Shop");
		HttpTransaction replayed_txn = transaction(7, "01234567890123456789");
		replayed.add(new WebPage(replayed_txn));
		HTTPTestCaseReplay replay = new HTTPTestCaseReplay(recorded, replayed, null, new Date());

		TestcaseSelectionContext context = new TestcaseSelectionContext(
			new TestcaseEditorData(recorded, new WptRepository(new File(_dir.toFile(), "Shop.wpt"))));
		TestcaseElementFacade facade = new TestcaseElementFacade(context, null);

		// The recorded testcase is compared with nothing.
		assertNull(facade.getSize(TestcaseElementSizeType.RECEIVE, null, recorded_txn).getComparison());

		// From here on the context shows the replay, so elements of the replayed testcase get a
		// comparison.
		context.showReplay(replay);
		ValueComparison size = facade.getSize(TestcaseElementSizeType.RECEIVE, null, replayed_txn);
		// The value is the replayed response length and the comparison the recorded one; the
		// bodies differ by ten bytes, 20 against 10, which is the expected difference.
		assertEquals(replayed_txn.getResponse().getLength(), size.getValue());
		// The comparison is a boxed Long, null when there is nothing to compare, hence
		// Long.valueOf.
		assertEquals(Long.valueOf(recorded_txn.getResponse().getLength()), size.getComparison());
		assertEquals(Long.valueOf(10), size.getDifference());
		// The replayed page stands for the recorded page at its position.
		assertEquals(size.getComparison(), facade.getSize(TestcaseElementSizeType.RECEIVE, null, replayed.getPage(0)).getComparison());
		// The page holds a single transaction, so it counts one URL.
		assertTrue(facade.getUrlCount(null, replayed.getPage(0)) == 1);
	}
}
