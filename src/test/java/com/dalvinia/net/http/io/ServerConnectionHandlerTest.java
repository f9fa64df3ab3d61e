/*
 * Runs an HTTPS server from com.sun.net.httpserver with a freshly generated self-signed key. Two
 * requests go through a ServerConnectionHandlerPool, and the test checks that they share one TLS
 * connection and that the chunked gzip bodies arrive decoded. The server records each client port
 * it serves, and pool listeners record completions and closes, which show connection reuse and
 * event order. Setup moves the workspace into a temp folder; teardown stops the server and
 * restores the property.
 */
package com.dalvinia.net.http.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.sun.net.httpserver.HttpExchange;
import com.webperfcenter.util.Error;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Requests over TLS to a server with a self-signed certificate: the connection is kept alive
 * between requests, and chunked, gzip-encoded answers are read whole.
 */
class ServerConnectionHandlerTest {

	@BeforeEach
	void setUp() throws Exception {
		_old_workspace = System.getProperty("wpicore.workspace");
		// One new temporary folder per test holds both the workspace and the keystore.
		File dir = Files.createTempDirectory("tls").toFile();
		System.setProperty("wpicore.workspace", dir.getPath());
		File keystore = new File(dir, "server.p12");
		// keytool from the running JDK makes an RSA key pair with a self-signed CN=localhost
		// certificate valid two days, in a PKCS12 store whose store and key passwords match.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
			keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "server", "-keyalg", "RSA",
			"-dname", "CN=localhost", "-validity", "2").redirectErrorStream(true).start();
		// The merged output is read to the end so keytool cannot block on a full pipe before
		// waitFor returns.
		keytool.getInputStream().readAllBytes();
		// A 60-second timeout or a non-zero exit fails setup with this message.
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool makes the certificate");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are passed, since the server just presents its certificate; null trust
		// managers and random source leave the defaults.
		context.init(keys.getKeyManagers(), null, null);
		// Port 0 takes a free port, and backlog 0 leaves the system default.
		_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.setHttpsConfigurator(new HttpsConfigurator(context));
		_server.createContext("/", this::answer);
		_server.start();
	}

	@AfterEach
	void tearDown() {
		_server.stop(0);
		if (_old_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _old_workspace);
	}

	private void answer(HttpExchange exchange) throws IOException {
		// The client's port identifies its connection, so two requests from one port came over one
		// connection.
		_clients.add(exchange.getRemoteAddress().getPort());
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(("hello " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		exchange.sendResponseHeaders(200, 0); // chunked
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(zipped.toByteArray());
		}
	}

	/** The last request asks to close: its listeners hear the response completed before the close. */
	@Test
	void keepsTheTlsConnectionAliveAndReadsChunkedGzipAnswers() throws Exception {
		String hostport = "127.0.0.1:" + _server.getAddress().getPort();
		final List<String> events = new CopyOnWriteArrayList<String>();
		// Only connectionClosed records an event ("closed"); the other callbacks do nothing.
		ServerConnectionHandlerPool pool = new ServerConnectionHandlerPool(null, new NetworkContext(), new ConnectionListener() {
			public void connectionInitiated(ChannelConnectionHandler handler) {
			}

			public void connectionOpened(ChannelConnectionHandler handler) {
			}

			public void connectionClosed(ChannelConnectionHandler handler, Error error) {
				events.add("closed");
			}
		});
		// A dynamic proxy implements TransactionListener without naming its methods.
		// responseCompleted adds "completed", and every other method returns null, so those must
		// return void or an object type.
		pool.setTransactionListener((TransactionListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TransactionListener.class },
			(proxy, method, args) -> method.getName().equals("responseCompleted") ? events.add("completed") : null));
		try {
			for (String path : new String[] { "/one", "/two" }) {
				// Only /two adds Connection: close, so the connection should stay open after /one
				// and close after /two.
				HttpTransaction txn = new HttpTransaction(HttpAssembler.parseRequest(("GET " + path + " HTTP/1.1\r\nHost: " + hostport
					+ (path.equals("/two") ? "\r\nConnection: close" : "") + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1)), null, true);
				// Both requests use the same hostport, so the pool can hand back the connection
				// kept open after /one.
				pool.getHandler(hostport, "https://" + hostport + path, true).transact(txn);
				assertEquals(200, txn.getResponse().getStatusLine().getStatusCode());
				// The server sent gzip in chunks, so plain matching text shows both the chunking
				// and the compression were undone.
				assertEquals("hello " + path, new String(txn.getResponse().getContentBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			// closeAll runs even when an assertion fails, so no connection outlives the server
			// stopped in teardown.
			pool.closeAll();
		}
		assertEquals(2, _clients.size());
		assertEquals(_clients.get(0), _clients.get(1), "one connection carries both requests");
		// Both responses complete before the single close, which follows the close asked for by
		// /two.
		assertEquals(List.of("completed", "completed", "closed"), events);
	}

	private String _old_workspace;
	private HttpsServer _server;
	/**
	 * Filled from the server's exchange handler and read by the test thread, hence a copy-on-write
	 * list.
	 */
	private final List<Integer> _clients = new CopyOnWriteArrayList<Integer>();
}
