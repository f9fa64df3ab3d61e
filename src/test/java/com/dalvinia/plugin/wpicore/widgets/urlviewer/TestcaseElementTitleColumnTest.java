package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.webperfcenter.net.WebPage;

class TestcaseElementTitleColumnTest {

	@Test
	void aPageWithNoTransactionsHasNoImage() {
		HttpTransaction txn = new HttpTransaction(new HttpRequest(new RequestLine("GET /a HTTP/1.1"), new HeaderSet(), null), null, false);
		WebPage page = new WebPage(txn, 0, null);
		page.remove(txn);
		assertNull(TestcaseElementTitleColumn.getImageFor(page));
	}
}
