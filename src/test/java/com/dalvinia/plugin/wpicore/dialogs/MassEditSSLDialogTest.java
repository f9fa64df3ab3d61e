package com.dalvinia.plugin.wpicore.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MassEditSSLDialogTest
{
	private static HttpTransaction txn(String url, boolean secure)
	{
		return new HttpTransaction(HttpRequestFactory.createGET(url), null, secure);
	}

	@Test
	void hostsAreListedOnceAndShownAsSslWhenMostOfTheirTransactionsAre()
	{
		Map<String, List<HttpTransaction>> hosts = MassEditSSLDialog.groupByHost(Arrays.asList(
			txn("http://shop.example/a", true), txn("http://shop.example/b", true), txn("http://shop.example/c", false),
			txn("http://cdn.example:8080/x.js", false), txn("http://cdn.example:8080/y.js", true)));

		assertEquals(Arrays.asList("cdn.example:8080", "shop.example"), Arrays.asList(hosts.keySet().toArray()));
		assertTrue(MassEditSSLDialog.usesSsl(hosts.get("shop.example")));
		assertFalse(MassEditSSLDialog.usesSsl(hosts.get("cdn.example:8080")));
	}
}
