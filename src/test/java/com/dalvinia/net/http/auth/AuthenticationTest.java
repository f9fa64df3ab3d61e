/*
 * Tests HTTP authentication support: reading credentials from recorded Basic and NTLM header
 * values, and scanning a recorded testcase for a server challenge and the identities sent after
 * it. The scan names the dominant scheme and identity. AuthenticationOrganizer then reorganizes
 * the testcase, and AuthenticationApplicator processes a transaction, after which the request no
 * longer has its credentials header.
 */
package com.dalvinia.net.http.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

class AuthenticationTest {

	private static String basic(String pair) {
		// Basic credentials are user:password, Base64-encoded over ISO-8859-1 bytes.
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** An NTLM authenticate message (type 3) with Unicode strings. */
	private static String ntlmType3(String domain, String user, String host) {
		// UTF-16LE, the encoding of NTLM Unicode strings.
		byte[] d = domain.getBytes(StandardCharsets.UTF_16LE), u = user.getBytes(StandardCharsets.UTF_16LE), h = host.getBytes(StandardCharsets.UTF_16LE);
		// A 64-byte fixed header, followed by the three strings back to back.
		byte[] msg = new byte[64 + d.length + u.length + h.length];
		// The 8-byte NTLMSSP signature, then message type 3 in the byte after it.
		System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.ISO_8859_1), 0, msg, 0, 8);
		msg[8] = 3;
		int offset = 64;
		// Header positions of the domain, user and workstation buffers, in the same order as
		// parts.
		int[] at = { 28, 36, 44 };
		byte[][] parts = { d, u, h };
		for (int i = 0; i < 3; i++) {
			// Length and offset are each written as a single byte (length at the position, offset
			// four bytes on), so each string and the whole message must stay under 256 bytes.
			msg[at[i]] = (byte)parts[i].length;
			msg[at[i] + 4] = (byte)offset;
			System.arraycopy(parts[i], 0, msg, offset, parts[i].length);
			offset += parts[i].length;
		}
		// Sets the Unicode flag in the flags field, matching the UTF-16LE strings.
		msg[60] = 1;
		return "NTLM " + Base64.getEncoder().encodeToString(msg);
	}

	@Test
	void recordedCredentialsAreRead() {
		// Only the first colon splits user from password, so s:cret keeps its colon, and the part
		// before the backslash becomes the domain.
		FixedIdentity basic = HttpAuthenticationScheme.Basic.readCredentials(basic("CORP\\alice:s:cret"));
		assertEquals("alice", basic.getUsername());
		assertEquals("s:cret", basic.getPassword());
		assertEquals("CORP", basic.getDomain());

		FixedIdentity ntlm = HttpAuthenticationScheme.NTLM.readCredentials(ntlmType3("CORP", "bob", "PC1"));
		assertEquals("bob", ntlm.getUsername());
		assertEquals("CORP", ntlm.getDomain());
		assertEquals("PC1", ntlm.getWorkstation());
		// The message carries no password, so none is read.
		assertNull(ntlm.getPassword());

		// Text that is not valid Base64 gives null, not an exception.
		assertNull(HttpAuthenticationScheme.Basic.readCredentials("Basic !!!"));
		// The scheme name matches regardless of case.
		assertEquals(HttpAuthenticationScheme.NTLM, HttpAuthenticationScheme.forHeaderValue("ntlm TlRMTVNTUAAB"));
		assertFalse(HttpAuthenticationScheme.Basic.validateIdentity(ntlm));
		assertTrue(HttpAuthenticationScheme.Negotiate.validateIdentity(ntlm));
	}

	@Test
	void scannerFindsChallengesAndTheIdentitiesSent() throws Exception {
		HttpTransaction challenge = new HttpTransaction(
			HttpAssembler.parseRequest("GET /app HTTP/1.1\r\nHost: h\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)),
			HttpAssembler.parseResponse("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"x\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)), false);
		HttpTransaction answer = new HttpTransaction(
			HttpAssembler.parseRequest(("GET /app HTTP/1.1\r\nHost: h\r\nAuthorization: " + basic("alice:pw") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)),
			HttpResponseFactory.createOkBody(new byte[0]), false);
		HttpTransaction speculative = new HttpTransaction(
			HttpAssembler.parseRequest(("GET /img.png HTTP/1.1\r\nHost: h\r\nAuthorization: " + basic("alice:pw") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)),
			HttpResponseFactory.createOkBody(new byte[0]), false);
		// The 401 challenge is the page's main transaction. The retry with credentials and an
		// image request sending the same credentials are its two parts.
		WebPage page = new WebPage(challenge);
		page.add(new CompositeWrapper(answer));
		page.add(new CompositeWrapper(speculative));
		HTTPTestCase testcase = new HTTPTestCase("secure app");
		testcase.add(page);

		AuthenticationScanner scanner = new AuthenticationScanner(testcase);
		scanner.run();

		AuthenticationUsageAnalysis server = scanner.getUsageAnalysis(HttpAuthenticationType.SERVER);
		assertTrue(scanner.isConfigurationAdvised());
		assertEquals(HttpAuthenticationScheme.Basic, server.getDominantScheme());
		// Both requests sent alice:pw, which counts as one identity with no domain or workstation.
		assertEquals(new FixedIdentity("alice", "pw", null, null), server.getTopIdentity());
		assertEquals(1, server.getIdentities().size());
		assertTrue(server.recommendSpeculativeAuthentication());
		assertFalse(scanner.getUsageAnalysis(HttpAuthenticationType.PROXY).wasAuthenticationFound());

		// Reorganizing keeps two parts on the page with the answer at index 0. After the
		// applicator processes it, its request has no credentials header.
		AuthenticationOrganizer.reorganize(testcase);
		new AuthenticationApplicator().transaction(answer, 0);
		assertEquals(2, page.getCompositeSize());
		assertEquals(answer, page.getTransaction(0));
		assertEquals(-1, answer.getRequest().getHeaders().findHeaderByID(HttpAuthenticationType.SERVER.getCredentialsHeader()));
	}
}
