/*
 * Exercises WebPage's transaction list, listener events, replay filtering and deep cloning, plus
 * CookieJar parsing of Cookie and Set-Cookie header bytes. The transactions are built from GET
 * requests with no response.
 */
package com.webperfcenter.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.CompositeWrapper;

class WebPageTest {

	/**
	 * A GET transaction for the URL with a null response.
	 */
	private static HttpTransaction txn(String url) {
		return new HttpTransaction(HttpRequestFactory.createGET(url), null, false);
	}

	@Test
	void pageHoldsItsTransactionsAndTellsItsListeners() {
		HttpTransaction first = txn("http://h/index.html");
		HttpTransaction image = txn("http://h/logo.png");
		WebPage page = new WebPage(first);
		List<CompositeEvent> events = new ArrayList<CompositeEvent>();
		// The listener is added after construction, so the first transaction raises no event, and
		// the two events counted come from add and remove.
		page.addCompositeListener(events::add);
		page.add(new CompositeWrapper(image));
		// The filter flag is set after the transaction was added, so getTransactions(true) has to
		// read it when called.
		image.setFilteredByHostname(true);

		// a replay plays the page's transactions without those hidden by the host name filter
		assertEquals(List.of(first), page.getTransactions(true));
		// Removing the transaction that was marked as the page transaction must also clear the
		// user-specified page transaction.
		page.setPageTransaction(image);
		page.remove(image);
		assertNull(page.getUserSpecifiedPageTransaction());
		assertEquals(2, events.size());
		assertEquals(CompositeEvent.ELEMENT_REMOVED, events.get(1).getEventType());
	}

	@Test
	void deepCloneCopiesTransactionsUnderNewIds() {
		HttpTransaction first = txn("http://h/");
		WebPage page = new WebPage(first);
		page.setUserDefinedTitle("Home");
		page.setTimeDelay(1500);
		WebPage copy = page.deepClone();
		assertEquals("Home", copy.getTitle());
		assertEquals(1500, copy.getTimeDelay());
		// The copy gets a new id but keeps the same URL.
		assertNotEquals(first.getTransactionId(), copy.getTransaction(0).getTransactionId());
		assertEquals(first.getRequest().getFullURL(false), copy.getTransaction(0).getRequest().getFullURL(false));
		// a transaction copied alone, as the testcase editor's copy does, also gets a new id
		assertNotEquals(first.getTransactionId(), HttpTransactionFactory.cloneTransaction(first).getTransactionId());
	}

	@Test
	void cookiesOfBothHeaderKindsAreParsed() {
		byte[] header = "Cookie: a=1; b; c = 3".getBytes(StandardCharsets.ISO_8859_1);
		CookieJar jar = new CookieJar();
		// Offset 8 skips "Cookie: ", so only "a=1; b; c = 3" is parsed, and the last argument is
		// the request host.
		jar.parseCookieHeader(header, 8, header.length - 8, "h".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(3, jar.getTotalCookies());
		// Cookie b has no '=', so its value is null rather than an empty array.
		assertNull(jar.getCookie(1).getValue());
		// Spaces around '=' are dropped, so "c = 3" gives the value "3".
		assertEquals("3", new String(jar.getCookie(2).getValue(), StandardCharsets.ISO_8859_1));

		byte[] set = "sid=1; Path=/; Domain=.example.com".getBytes(StandardCharsets.ISO_8859_1);
		byte[] again = "sid=2; Path=/; Domain=example.com".getBytes(StandardCharsets.ISO_8859_1);
		CookieJar received = new CookieJar();
		received.parseSetCookieHeader(set, 0, set.length, "www.example.com".getBytes(StandardCharsets.ISO_8859_1));
		received.parseSetCookieHeader(again, 0, again.length, "www.example.com".getBytes(StandardCharsets.ISO_8859_1));
		// The second header replaces the first: the name and path are the same, and the domains
		// match once the leading dot is ignored. One cookie therefore remains, holding sid=2 and
		// the later domain without the dot.
		assertEquals(1, received.getTotalCookies());
		assertEquals("2", new String(received.getCookie(0).getValue(), StandardCharsets.ISO_8859_1));
		assertEquals("example.com", new String(received.getCookie(0).getDomain(), StandardCharsets.ISO_8859_1));
	}
}
