/*
 * Static helpers that map a response to its status class and decide whether a transaction failed.
 */
package com.webperfcenter.trainer.recorder;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Sorts HTTP responses by the class of their status: 100, 200, 300, 400 or 500, and 0 for a
 * response that has no status line.
 */
public class HttpTypeClassifier {

	private HttpTypeClassifier() {
	}

	public static int getResponseType(HttpResponse response) {
		if (response == null || response.getStatusLine() == null)
			return 0;
		int code = response.getStatusLine().getStatusCode();
		if (code < 100 || code > 599)
			return 0;
		// Codes outside 100 to 599 have already become 0 above; within that range, 404 gives 4 *
		// 100 = 400.
		return code / 100 * 100;
	}

	/** True when the transaction got no response, or a client or server error status. */
	public static boolean isHttpError(HttpTransaction transaction) {
		int type = getResponseType(transaction.getResponse());
		// So 3xx redirects count as success.
		return type == 0 || type >= 400;
	}
}
