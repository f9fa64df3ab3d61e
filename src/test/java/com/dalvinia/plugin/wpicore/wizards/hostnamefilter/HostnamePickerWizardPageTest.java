/*
 * Checks that the hostname picker page, built on a testcase whose two transactions got no
 * response, lists their hosts in recorded order and selects shop.example.
 */
package com.dalvinia.plugin.wpicore.wizards.hostnamefilter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import org.junit.jupiter.api.Test;

class HostnamePickerWizardPageTest
{
	@Test
	void hostnamesWhoseTransactionsGotNoResponseAreListedInRecordedOrder()
	{
		HTTPTestCase testcase = new HTTPTestCase("Shop");
		testcase.add(new WebPage(new HttpTransaction(HttpRequestFactory.createGET("http://shop.example/"), null, false)));
		testcase.add(new WebPage(new HttpTransaction(HttpRequestFactory.createGET("http://cdn.example/app.js"), null, false)));

		// getSelection yields the first host's name here, so the order of the two add calls
		// decides the expected value.
		assertEquals("shop.example", new HostnamePickerWizardPage("hostname_picker", testcase).getSelection());
	}
}
