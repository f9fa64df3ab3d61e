/*
 * Checks that ErrorItem.collect, given a replay that carries no result, gathers errors from the
 * transactions of its replayed testcase. One page with one transaction holding a "Connection
 * refused" error yields exactly one item for that same Error instance.
 */
package com.dalvinia.plugin.wpicore.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Error;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ErrorItemTest
{
	@Test
	void aReplayWithoutResultListsTheErrorsOfItsTransactions()
	{
		HttpTransaction txn = new HttpTransaction(HttpRequestFactory.createGET("http://shop.example/cart"),
			HttpResponseFactory.createOkBody("ok".getBytes(StandardCharsets.UTF_8)), false);
		txn.setError(new Error("Connection refused"));
		HTTPTestCase replayed = new HTTPTestCase("Shop");
		replayed.add(new WebPage(txn));
		HTTPTestCaseReplay replay = new HTTPTestCaseReplay(new HTTPTestCase("Shop"), replayed, null, new Date());

		List<ErrorItem> items = ErrorItem.collect(null, replay);

		assertEquals(1, items.size());
		// assertSame: the item must hold the transaction's own Error object, not a copy.
		assertSame(txn.getError(), items.get(0).getError());
	}
}
