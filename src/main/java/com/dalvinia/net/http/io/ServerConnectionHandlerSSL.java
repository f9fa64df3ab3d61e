package com.dalvinia.net.http.io;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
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
		SSLSocket socket = (SSLSocket)getContext().getSocketFactory().createSocket(plain, server_host, port, true);
		socket.startHandshake();
		return socket;
	}

	private static synchronized SSLContext getContext() throws IOException {
		if (_context == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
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
				_context = context;
			} catch (GeneralSecurityException e) {
				throw new IOException("TLS is not available: " + e.getMessage(), e);
			}
		}
		return _context;
	}

	private static SSLContext _context;
}
