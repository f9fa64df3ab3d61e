/*
 * Tests that WebFormConfigurator finds the login form fields that hold a recorded identity's user
 * name and password and rewrites them for another identity, and that a form whose password differs
 * is not a usage.
 */
package com.dalvinia.analyzer.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.util.progress.ProgressListener;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import org.junit.jupiter.api.Test;

class WebFormConfiguratorTest
{
	/**
	 * A listener that never cancels and ignores progress steps, passed to calls that require one.
	 */
	private static final ProgressListener NO_PROGRESS = new ProgressListener()
	{
		public void checkForCancellation()
		{
		}

		public void stepCompleted()
		{
		}
	};

	private static HTTPTestCase loginTestcase(String form)
	{
		HeaderSet headers = new HeaderSet();
		headers.addHeader("Content-Type", "application/x-www-form-urlencoded");
		HttpRequest request = new HttpRequest(new RequestLine("POST", "/login", "HTTP/1.1"), headers,
			new MessageBody(form.getBytes(StandardCharsets.ISO_8859_1)));
		HTTPTestCase testcase = new HTTPTestCase("Login");
		testcase.add(new WebPage(new HttpTransaction(request, null, false)));
		return testcase;
	}

	@Test
	void theFormFieldsHoldingTheCredentialsTakeTheIdentity()
	{
		// The user name appears percent-encoded in the form, so finding it requires decoding '%40'
		// to '@'.
		HTTPTestCase testcase = loginTestcase("user=alice%40shop.test&pass=s3cret&remember=on");
		HttpTransaction login = testcase.getWebPages().get(0).getTransactions().get(0);
		// Kept from before assignValues so the rewritten body can be compared with the recorded
		// one.
		RequestDataSource recorded = login.getRequestDataSource();
		WebFormConfigurator configurator = new WebFormConfigurator("alice@shop.test", "s3cret");

		assertTrue(configurator.findUsages(testcase, NO_PROGRESS));
		assertEquals("alice@shop.test", configurator.getRecordedIdentity().getUsername());

		configurator.assignValues(new FixedIdentity("bob", "other", null, null));
		// Checks only that the body changed, not what its new text is.
		assertNotEquals(recorded.getPart(RequestDataSource.BODY), login.getRequestDataSource().getPart(RequestDataSource.BODY));
	}

	@Test
	void aFormWithoutThePasswordIsNotAUsage()
	{
		HTTPTestCase testcase = loginTestcase("user=alice&pass=wrong");

		assertFalse(new WebFormConfigurator("alice", "s3cret").findUsages(testcase, NO_PROGRESS));
	}
}
