/*
 * Wraps an already connected plain socket in TLS for a secure connection handler, taking the
 * protocol and the SNI choice from settings inherited from the base class. SSL contexts are built
 * once per protocol name and shared by all handlers through a static cache.
 */
package com.dalvinia.net.http.io;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A connection to a server over SSL/TLS. The server's certificate is accepted as it is: a test
 * system's certificate is often self-signed, and the replay tests the site, not its certificate.
 */
public class ServerConnectionHandlerSSL extends ServerConnectionHandler {

	public ServerConnectionHandlerSSL(String hostport) {
		super(hostport);
	}

	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected Socket layer(Socket plain, String server_host, int port) throws IOException {
		// The final true makes closing the TLS socket close the plain one too. server_host and
		// port go to the TLS layer, which names the server through SNI unless that is turned off
		// below.
		SSLSocket socket = (SSLSocket)getContext(getSslProtocol()).getSocketFactory().createSocket(plain, server_host, port, true);
		// An empty server-name list stops the client from sending the SNI extension.
		if (!useSNI()) {
			SSLParameters parameters = socket.getSSLParameters();
			parameters.setServerNames(Collections.<SNIServerName>emptyList());
			socket.setSSLParameters(parameters);
		}
		// The handshake runs here, so a handshake failure is thrown from layer as an IOException
		// rather than at the first read or write.
		socket.startHandshake();
		return socket;
	}

	/** A context for the protocol that trusts every server certificate; one per protocol. */
	private static synchronized SSLContext getContext(String protocol) throws IOException {
		SSLContext context = _contexts.get(protocol);
		if (context == null) {
			try {
				context = SSLContext.getInstance(protocol);
				context.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String type) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String type) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				_contexts.put(protocol, context);
			} catch (GeneralSecurityException e) {
				// A protocol the runtime lacks is never cached, so every later connection that
				// asks for it tries again and fails the same way.
				throw new IOException(protocol + " is not available: " + e.getMessage(), e);
			}
		}
		return context;
	}

	private static final Map<String, SSLContext> _contexts = new HashMap<String, SSLContext>();
}
