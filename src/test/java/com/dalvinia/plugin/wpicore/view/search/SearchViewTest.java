/*
 * Checks SearchView.search over a two-page HTTPTestCase. Each hit becomes a SearchMatch that names
 * the transaction, the part of the transaction holding the text, and some surrounding context. The
 * last flag decides whether case matters, and an empty search text finds nothing.
 */
package com.dalvinia.plugin.wpicore.view.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class SearchViewTest
{
	private static HttpTransaction transaction(String url, String body)
	{
		return new HttpTransaction(HttpRequestFactory.createGET(url), HttpResponseFactory.createOkBody(body.getBytes(StandardCharsets.UTF_8)), false);
	}

	@Test
	void searchFindsTheTransactionsHoldingTheText()
	{
		HTTPTestCase testcase = new HTTPTestCase("Shop");
		HttpTransaction home = transaction("http://shop.example/home", "<p>Welcome</p>");
		HttpTransaction cart = transaction("http://shop.example/cart", "<p>Your Basket holds 2 items</p>");
		testcase.add(new WebPage(home));
		testcase.add(new WebPage(cart));

		// With false, the lower-case basket finds Basket in the cart response. The home page holds
		// no match, so there is exactly one hit.
		List<SearchView.SearchMatch> matches = SearchView.search(testcase, "basket", false);
		assertEquals(1, matches.size());
		assertSame(cart, matches.get(0)._transaction);
		assertEquals(SearchView.Part.RESPONSE, matches.get(0)._part);
		assertTrue(matches.get(0)._context.contains("Basket"));

		// The request line is searched too, and case counts when asked for.
		assertSame(cart, SearchView.search(testcase, "/cart", true).get(0)._transaction);
		// /cart occurs in the cart request's URL and not in any response body, so the match is
		// reported in the REQUEST part.
		assertEquals(SearchView.Part.REQUEST, SearchView.search(testcase, "/cart", true).get(0)._part);
		// Case now counts, so basket no longer matches Basket, and nothing else in either
		// transaction holds it.
		assertTrue(SearchView.search(testcase, "basket", true).isEmpty());
		// An empty search text yields an empty list, not a match in every transaction.
		assertTrue(SearchView.search(testcase, "", false).isEmpty());
	}
}
