/*
 * Collects the counts that AuthenticationScanner feeds in through the package-private adders. It
 * answers summary questions from them: which scheme and which identity dominate, and whether
 * credentials went out unasked.
 */
package com.dalvinia.net.http.auth;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a testcase shows of one type of authentication (server or proxy): the challenges it got,
 * the identities it sent and whether they were sent before being asked for.
 */
public class AuthenticationUsageAnalysis {

	void addChallenge(HttpAuthenticationScheme scheme) {
		_found = true;
		if (scheme != null)
			count(scheme);
	}

	/**
	 * The scheme must not be null, because it becomes an EnumMap key; the scanner passes only
	 * known schemes here.
	 */
	void addCredentials(HttpAuthenticationScheme scheme, FixedIdentity id, boolean challenged) {
		_found = true;
		count(scheme);
		if (!challenged)
			_speculative++;
		// Anonymous identities aren't counted. Identities that differ only in workstation are
		// counted apart, because FixedIdentity.equals compares the workstation.
		if (id != null && !id.isAnonymous()) {
			Integer n = _identities.get(id);
			_identities.put(id, n == null ? 1 : n + 1);
		}
	}

	private void count(HttpAuthenticationScheme scheme) {
		Integer n = _schemes.get(scheme);
		_schemes.put(scheme, n == null ? 1 : n + 1);
	}

	public boolean wasAuthenticationFound() {
		return _found;
	}

	/** The scheme seen most, or null when none was seen. */
	public HttpAuthenticationScheme getDominantScheme() {
		HttpAuthenticationScheme best = null;
		// EnumMap iterates in declaration order and only a strictly higher count wins, so a tie
		// goes to the earlier scheme: Basic 2 and NTLM 2 give Basic.
		for (Map.Entry<HttpAuthenticationScheme, Integer> e : _schemes.entrySet())
			if (best == null || e.getValue() > _schemes.get(best))
				best = e.getKey();
		return best;
	}

	/** The identities sent, in the order first seen. */
	public List<FixedIdentity> getIdentities() {
		return new ArrayList<FixedIdentity>(_identities.keySet());
	}

	/** The identity sent most often (the first seen among equals), or null. */
	public FixedIdentity getTopIdentity() {
		FixedIdentity best = null;
		// LinkedHashMap keeps first-seen order, so with the strict comparison a tie goes to the
		// identity seen first.
		for (Map.Entry<FixedIdentity, Integer> e : _identities.entrySet())
			if (best == null || e.getValue() > _identities.get(best))
				best = e.getKey();
		return best;
	}

	/** True when the browser sent credentials without being challenged first. */
	public boolean recommendSpeculativeAuthentication() {
		return _speculative > 0;
	}

	private boolean _found;
	private int _speculative;
	private final Map<HttpAuthenticationScheme, Integer> _schemes = new EnumMap<HttpAuthenticationScheme, Integer>(HttpAuthenticationScheme.class);
	private final LinkedHashMap<FixedIdentity, Integer> _identities = new LinkedHashMap<FixedIdentity, Integer>();
}
