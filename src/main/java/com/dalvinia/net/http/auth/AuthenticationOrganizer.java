/*
 * Walks each page of the testcase under the page's modification lock. It removes each challenged
 * transaction whose full URL is requested again later on the same page.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Removes the recorded authentication round trips from a testcase: a transaction answered with
 * a challenge (401 or 407) that a later transaction of its page repeats. The replay answers
 * challenges itself with the testcase's identity.
 */
public class AuthenticationOrganizer {

	public static void reorganize(HTTPTestCase testcase) {
		for (WebPage page : testcase.getWebPages()) {
			synchronized (page.getModificationLock()) {
				// Starts at the second-to-last transaction, since the last has nothing after it.
				// It goes backwards so that removing index i leaves the lower indexes valid.
				for (int i = page.getCompositeSize() - 2; i >= 0; i--) {
					if (isChallenge(page.getTransaction(i)) && isRepeatedLater(page, i))
						page.remove(i);
				}
			}
		}
	}

	private static boolean isChallenge(HttpTransaction txn) {
		if (txn.getResponse() == null)
			return false;
		int status = txn.getResponse().getStatusLine().getStatusCode();
		// Only the status code decides; the challenge header isn't read here.
		return status == HttpAuthenticationType.SERVER.getStatusCode() || status == HttpAuthenticationType.PROXY.getStatusCode();
	}

	private static boolean isRepeatedLater(WebPage page, int index) {
		HttpTransaction challenged = page.getTransaction(index);
		String url = challenged.getRequest().getFullURL(challenged.isSecure());
		for (int i = index + 1; i < page.getCompositeSize(); i++) {
			HttpTransaction later = page.getTransaction(i);
			if (later.getRequest() != null && url != null && url.equals(later.getRequest().getFullURL(later.isSecure())))
				return true;
		}
		return false;
	}
}
