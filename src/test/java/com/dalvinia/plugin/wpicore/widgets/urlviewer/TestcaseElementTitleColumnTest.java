/*
 * Checks TestcaseElementTitleColumn.getProperty for a page with and without a user title, for a
 * transaction of that page, and for the testcase itself. Each is looked up with the tree path of
 * its parent, or with a null path for the testcase.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.viewers.TreePath;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * The testcase editor's title column shows each page's and transaction's title as the testcase of
 * its tree path gives it, the user's title first, and an element's own name outside a testcase.
 */
class TestcaseElementTitleColumnTest {

	@Test
	void pagesAndTransactionsShowTheTitleTheirTestcaseGives() {
		HTTPTestCase testcase = new HTTPTestCase("shop");
		// The page starts with the GET for /b, so the stylesheet request added next becomes its
		// transaction at index 1.
		WebPage second = new WebPage(get("/b"), 0, null);
		second.add(new CompositeWrapper(get("/b.css")));
		testcase.add(second);
		TestcaseElementTitleColumn column = new TestcaseElementTitleColumn();
		TreePath path = new TreePath(new Object[] { testcase });

		// Without a user title, the page shows b, taken from its URL path /b.
		assertEquals("b", column.getProperty(path, second));
		second.setUserDefinedTitle("Cart");
		// Once a user title is set, it takes the place of the title derived from the URL.
		assertEquals("Cart", column.getProperty(path, second));
		// The path of the transaction passes through the page, and its title b.css comes from the
		// last segment of /b.css.
		assertEquals("b.css", column.getProperty(path.createChildPath(second), second.getTransaction(1)));
		// With a null path, the testcase shows its own name.
		assertEquals("shop", column.getProperty(null, testcase));
	}

	private static HttpTransaction get(String path) {
		// The request is built from a raw request line with no headers or body. The response is
		// null and the transaction is not secure, because only the request line matters for these
		// titles.
		return new HttpTransaction(new HttpRequest(new RequestLine("GET http://shop" + path + " HTTP/1.1"), new HeaderSet(), null), null, false);
	}
}
