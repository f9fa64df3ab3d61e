/*
 * Walks all transactions of the testcase in recorded order, feeding one
 * AuthenticationUsageAnalysis per authentication type with the schemes, identities and challenges
 * it meets. A per-type set of challenged URLs tells credentials that answer an earlier challenge
 * from those sent unasked. run() must finish before the analyses are read.
 */
package com.dalvinia.net.http.auth;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Looks through the recorded transactions of a testcase for authentication: challenges (401,
 * 407) and the credentials the browser sent.
 */
public class AuthenticationScanner implements Runnable {

	public AuthenticationScanner(HTTPTestCase testcase) {
		_testcase = testcase;
		// Filled here as well, so that getUsageAnalysis returns empty analyses, not null, before
		// run() is called.
		for (HttpAuthenticationType type : HttpAuthenticationType.values())
			_analyses.put(type, new AuthenticationUsageAnalysis());
	}

	@Override
	public void run() {
		// Starts afresh each time, so calling run() again doesn't add to the earlier counts.
		for (HttpAuthenticationType type : HttpAuthenticationType.values())
			_analyses.put(type, new AuthenticationUsageAnalysis());
		// URLs challenged so far, per type; credentials sent for such a URL answer the challenge
		EnumMap<HttpAuthenticationType, Set<String>> challenged = new EnumMap<HttpAuthenticationType, Set<String>>(HttpAuthenticationType.class);
		for (HttpAuthenticationType type : HttpAuthenticationType.values())
			challenged.put(type, new HashSet<String>());
		for (HttpTransaction txn : _testcase.getTransactions()) {
			HttpRequest request = txn.getRequest();
			if (request == null)
				continue;
			String url = request.getFullURL(txn.isSecure());
			for (HttpAuthenticationType type : HttpAuthenticationType.values()) {
				AuthenticationUsageAnalysis analysis = _analyses.get(type);
				HeaderSet headers = request.getHeaders();
				int index = headers.findHeaderByID(type.getCredentialsHeader());
				if (index >= 0) {
					String value = headers.getHeaderValue(index);
					HttpAuthenticationScheme scheme = HttpAuthenticationScheme.forHeaderValue(value);
					// Credentials of an unknown scheme are skipped entirely and don't count as
					// found.
					if (scheme != null)
						analysis.addCredentials(scheme, scheme.readCredentials(value), challenged.get(type).contains(url));
				}
				// Checked after the credentials, so a request is never counted as answering its
				// own challenge. If /a first gets a 401 and is then sent again with Authorization,
				// only the second request counts as challenged.
				HttpResponse response = txn.getResponse();
				if (response != null && response.getStatusLine().getStatusCode() == type.getStatusCode()) {
					challenged.get(type).add(url);
					// A missing or unknown challenge header gives a null scheme, which still marks
					// authentication as found.
					analysis.addChallenge(HttpAuthenticationScheme.forHeaderValue(response.getHeaders().getHeaderValueByID(type.getChallengeHeader())));
				}
			}
		}
	}

	public AuthenticationUsageAnalysis getUsageAnalysis(HttpAuthenticationType type) {
		return _analyses.get(type);
	}

	/** True when the testcase met server authentication, which a replay must be configured for. */
	public boolean isConfigurationAdvised() {
		return _analyses.get(HttpAuthenticationType.SERVER).wasAuthenticationFound();
	}

	private final HTTPTestCase _testcase;
	private final EnumMap<HttpAuthenticationType, AuthenticationUsageAnalysis> _analyses =
		new EnumMap<HttpAuthenticationType, AuthenticationUsageAnalysis>(HttpAuthenticationType.class);
}
