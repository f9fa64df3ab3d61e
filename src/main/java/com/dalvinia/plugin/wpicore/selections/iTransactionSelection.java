/*
 * Exposes one selected HTTP transaction of a testcase, with its web page, request and response,
 * plus two string constants named for the request and response.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

public interface iTransactionSelection extends ISingleTestcaseElementSelection
{
	final static String HTTP_REQUEST = "httpRequest";
	final static String HTTP_RESPONSE = "httpResponse";

	WebPage getWebPage();
	HttpTransaction getTransaction();
	HttpRequest getRequest();
	HttpResponse getResponse();
}
