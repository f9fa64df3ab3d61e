package com.webperfcenter.trainer.recorder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.PortTester;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.repository.Repository;
import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserLaunchIntercept;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;

/**
 * Records a testcase from the traffic a browser sends through the recording proxy: the recording's
 * state, testcase and repository, the browser, the proxy's ports, the intercepts served to the
 * browser, the health of the recording and its listeners. The proxy listens on this machine's
 * loopback address, on the HTTP and HTTPS ports of the settings (0: any free port); both take plain
 * requests and CONNECT tunnels. Each transaction it forwards is recorded into the current page of
 * the testcase; a new page starts at a navigation the browser reports, at a forced page break,
 * and, with page grouping on, at an HTML page that no page of the testcase refers to.
 */
public class Recorder implements iRecorder, TestcaseFactory, BrowserConnectionHandler.Proxy {

	private static Recorder _instance;

	public static synchronized Recorder getInstance() {
		if (_instance == null)
			_instance = new Recorder();
		return _instance;
	}

	/** True once the recorder was created. */
	public static synchronized boolean isInitialized() {
		return _instance != null;
	}

	Recorder() {
	}

	public void addRecorderListener(iHTTPRecorderListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeRecorderListener(iHTTPRecorderListener listener) {
		_listeners.remove(listener);
	}

	/** Listeners of the connections between the browser and the proxy. */
	public void addConnectionListener(ConnectionListener listener) {
		_connection_listeners.addIfAbsent(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		_connection_listeners.remove(listener);
	}

	/** Listeners of the connections between the proxy and the servers. */
	public void addServerConnectionListener(ConnectionListener listener) {
		_server_connection_listeners.addIfAbsent(listener);
	}

	public void removeServerConnectionListener(ConnectionListener listener) {
		_server_connection_listeners.remove(listener);
	}

	/**
	 * Starts recording into a new testcase of the repository, its connections to the servers
	 * limited to the network speed (null for no limit).
	 * @throws IllegalStateException when a recording is running
	 */
	void startRecording(String testcase_name, Repository repository, NetworkSpeedSetting network_speed) {
		HTTPTestCase testcase;
		synchronized (this) {
			if (_recording)
				throw new IllegalStateException("A recording is running");
			testcase = startProxy(testcase_name);
			_network.setSpeed(network_speed);
			_repository = repository;
			_health = new RecordingHealth();
			_force_new_page = false;
			_navigations.clear();
			_awaited.clear();
			_open_transactions.clear();
			_last_traffic = 0;
			_recording = true;
		}
		if (repository != null)
			repository.addTestcase(testcase);
		for (TestcaseFactoryListener listener : _factory_listeners)
			listener.testcaseStarted(this, testcase);
		for (iHTTPRecorderListener listener : _listeners)
			listener.started();
	}

	/**
	 * Opens the recording proxy on the configured ports, with the intercepts that answer the
	 * pages a browser launched for the recording opens first, for a new testcase.
	 * @throws IllegalStateException when a port can't be taken
	 */
	private HTTPTestCase startProxy(String testcase_name) {
		try {
			openPorts();
		}
		catch (IOException e) {
			closePorts();
			throw new IllegalStateException("The recording proxy can't listen on ports " + getHttpPort() + " and " + getHttpsPort() + ": " + e.getMessage(), e);
		}
		registerIntercept(BrowserLaunchIntercept.getBrowserSplashIntercept());
		registerIntercept(BrowserLaunchIntercept.getBrowserSecureSplashIntercept());
		registerIntercept(BrowserLaunchIntercept.getBrowserRenderTestIntercept());
		_testcase = new HTTPTestCase(testcase_name);
		_testcase.setStartTime(System.currentTimeMillis());
		return _testcase;
	}

	/** Ports set by hand are taken as they are; the defaults move up to the first free ones. */
	private synchronized void openPorts() throws IOException {
		boolean manual = SystemProperties.getInstance().isManualConfigurePorts();
		_http_socket = listen(manual ? getHttpPort() : PortTester.findAvailableServerPorts(getHttpPort(), 1));
		_ssl_socket = listen(manual ? getHttpsPort() : PortTester.findAvailableServerPorts(getHttpsPort(), 1));
		_in_use_http_port = _http_socket.getLocalPort();
		_in_use_ssl_port = _ssl_socket.getLocalPort();
		Debug.log.out("Recorder - proxy listening on ports " + _in_use_http_port + " and " + _in_use_ssl_port);
	}

	private ServerSocket listen(int port) throws IOException {
		final ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				acceptLoop(socket);
			}
		}, "Recording proxy:" + socket.getLocalPort());
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	private void acceptLoop(ServerSocket server) {
		while (!server.isClosed()) {
			Socket socket;
			try {
				socket = server.accept();
			}
			catch (IOException e) {
				if (!server.isClosed())
					Debug.log.out("Recorder - accepting a browser connection failed", e);
				continue;
			}
			final BrowserConnectionHandler handler = new BrowserConnectionHandler(socket, this);
			handler.setClosedListener(new ConnectionListener() {
				public void connectionInitiated(ChannelConnectionHandler h) {
				}

				public void connectionOpened(ChannelConnectionHandler h) {
				}

				public void connectionClosed(ChannelConnectionHandler h, Error error) {
					_browser_connections.remove(handler);
					for (ConnectionListener listener : _connection_listeners)
						listener.connectionClosed(h, error);
				}
			});
			_browser_connections.add(handler);
			for (ConnectionListener listener : _connection_listeners) {
				listener.connectionInitiated(handler);
				listener.connectionOpened(handler);
			}
			Thread thread = new Thread(handler, "Recording proxy " + socket.getRemoteSocketAddress());
			thread.setDaemon(true);
			thread.start();
		}
	}

	private synchronized void closePorts() {
		for (ServerSocket socket : new ServerSocket[] { _http_socket, _ssl_socket })
			if (socket != null)
				try {
					socket.close();
				}
				catch (IOException e) {
					Debug.log.out("Recorder - closing the proxy", e);
				}
		_http_socket = _ssl_socket = null;
		for (BrowserConnectionHandler handler : _browser_connections)
			handler.close();
		_in_use_http_port = -1;
		_in_use_ssl_port = -1;
	}

	/** Stopping (false) ends the recording, tells the listeners and wakes those waiting for the end. */
	public void setRecording(boolean recording) {
		if (recording) {
			if (!_recording)
				throw new IllegalStateException("A recording is started by its record command");
			return;
		}
		HTTPTestCase testcase;
		WebPage last_page = null;
		synchronized (this) {
			if (!_recording)
				return;
			_recording = false;
			closePorts();
			testcase = _testcase;
			if (testcase != null) {
				testcase.setStopTime(System.currentTimeMillis());
				if (testcase.getNumberPages() > 0) {
					last_page = testcase.getPage(testcase.getNumberPages() - 1);
					finish(last_page, testcase.getStopTime());
					HTTPTestCase.fireModelChanged();
				}
			}
			notifyAll();
		}
		if (last_page != null)
			for (iHTTPRecorderListener listener : _listeners)
				listener.finishedWebPage(last_page);
		if (testcase != null)
			for (TestcaseFactoryListener listener : _factory_listeners)
				listener.testcaseCompleted(this, testcase);
		for (iHTTPRecorderListener listener : _listeners)
			listener.stopped();
		synchronized (this) {
			if (_testcase == testcase)
				_testcase = null;
		}
	}

	@Override
	public boolean getRecording() {
		return _recording;
	}

	/** Blocks until the recording ends. */
	public synchronized void waitUntilEndOfRecording() throws InterruptedException {
		while (_recording)
			wait();
	}

	public Browser getBrowser() {
		return _browser;
	}

	public void setBrowser(Browser browser) {
		_browser = browser;
	}

	/** The port the proxy takes for HTTP: the one of the settings when set by hand, else the default. */
	public int getHttpPort() {
		SystemProperties props = SystemProperties.getInstance();
		return props.isManualConfigurePorts() ? props.getPort() : props.getDefaultPort();
	}

	/** The port the proxy takes for HTTPS: the one of the settings when set by hand, else the default. */
	public int getHttpsPort() {
		SystemProperties props = SystemProperties.getInstance();
		return props.isManualConfigurePorts() ? props.getSecurePort() : props.getDefaultSecurePort();
	}

	/** The HTTP port the proxy listens on, or -1 while it is closed. */
	public int getInUseHttpPort() {
		return _in_use_http_port;
	}

	/** The HTTPS port the proxy listens on, or -1 while it is closed. */
	public int getInUseSslPort() {
		return _in_use_ssl_port;
	}

	/**
	 * Moves the proxy to the ports of the settings. A closed proxy takes them when it next opens.
	 */
	public void updatePorts() {
		if (_in_use_http_port < 0 && _in_use_ssl_port < 0)
			return;
		if (_in_use_http_port == getHttpPort() && _in_use_ssl_port == getHttpsPort())
			return;
		synchronized (this) {
			closePorts();
			try {
				openPorts();
			}
			catch (IOException e) {
				closePorts();
				throw new IllegalStateException("The recording proxy can't listen on ports " + getHttpPort() + " and " + getHttpsPort() + ": " + e.getMessage(), e);
			}
		}
	}

	/** The testcase being recorded, or null. */
	@Override
	public HTTPTestCase getCurrentTestcase() {
		return _testcase;
	}

	@Override
	public void addFactoryListener(TestcaseFactoryListener listener) {
		_factory_listeners.addIfAbsent(listener);
	}

	@Override
	public void removeFactoryListener(TestcaseFactoryListener listener) {
		_factory_listeners.remove(listener);
	}

	/** Listeners of the transactions of the testcase being recorded. */
	@Override
	public void addTransactionListener(TransactionListener listener) {
		_transaction_listeners.addIfAbsent(listener);
	}

	@Override
	public void removeTransactionListener(TransactionListener listener) {
		_transaction_listeners.remove(listener);
	}

	public Repository getRepository() {
		return _repository;
	}

	/** The next transaction recorded starts a new page. */
	public void forceNewPage() {
		_force_new_page = true;
	}

	/**
	 * The browser navigates to the URL: the transaction of the URL starts a new page. When it was
	 * recorded already (the browser's report came late), its page is split there.
	 */
	public void breakPageAt(String url) {
		String key = normalize(url);
		if (key == null)
			return;
		synchronized (this) {
			HTTPTestCase testcase = _testcase;
			if (testcase != null && testcase.getNumberPages() > 0) {
				WebPage page = testcase.getPage(testcase.getNumberPages() - 1);
				List<HttpTransaction> txns = page.getTransactions();
				for (int index = txns.size() - 1; index > 0; index--)
					if (key.equals(urlOf(txns.get(index)))) {
						WebPage split = new WebPage(txns.get(index), txns.get(index).getMetrics() == null ? System.currentTimeMillis() : txns.get(index).getMetrics().getStartTime(), null);
						page.remove(txns.get(index));
						for (HttpTransaction moved : txns.subList(index + 1, txns.size())) {
							page.remove(moved);
							split.add(new CompositeWrapper(moved));
						}
						finish(page, split.getStartTime());
						testcase.add(split);
						return;
					}
			}
			_navigations.put(key, Long.valueOf(System.currentTimeMillis()));
		}
	}

	/** The browser started a transaction of the URL; the proxy should record it shortly, unless it is not to be recorded or recorded already. */
	public void browserTransactionStarted(String url) {
		String key = normalize(url);
		if (key != null && _recording && key.matches("https?://.*") && isRecorded(new HttpUrl(key).getHostPort(), key.startsWith("https"), url.trim())) {
			_awaited.merge(key, 1, Integer::sum);
			_last_traffic = System.currentTimeMillis();
		}
	}

	// ---- the proxy's side (BrowserConnectionHandler.Proxy) ----

	public HttpResponse intercept(String url) {
		for (UrlIntercept intercept : _intercepts) {
			HttpResponse response = intercept.use(url);
			if (response != null) {
				String key = normalize(url);
				if (key != null)
					_awaited.merge(key, -1, Integer::sum);
				return response;
			}
		}
		return null;
	}

	/**
	 * The browser's own requests to this machine's recorder services are not recorded, nor those of
	 * the domains (and their subdomains) and URLs of the block list.
	 */
	public boolean isRecorded(HttpRequest request, boolean secure) {
		return _recording && isRecorded(request.getHostPort(), secure, request.getFullURL(secure));
	}

	private static boolean isRecorded(String hostport, boolean secure, String url) {
		String host = HostHeaderParser.getHost(hostport).toLowerCase();
		GlobalBlockList blocked = GlobalBlockList.getInstance();
		for (String domain : blocked.getDomainList().stringPropertyNames()) {
			domain = domain.trim().toLowerCase();
			if (host.equals(domain) || host.endsWith("." + domain))
				return false;
		}
		if (blocked.getURLList().containsKey(url))
			return false;
		int port = HostHeaderParser.getPort(hostport, secure);
		if (port != RealBrowserIntegration.getInstance().getPort())
			return true;
		try {
			return !InetAddress.getByName(HostHeaderParser.getHost(hostport)).isLoopbackAddress();
		}
		catch (IOException e) {
			return true;
		}
	}

	public ConnectionListener getServerConnectionListener() {
		return _server_listener;
	}

	public TransactionListener getTransactionListener() {
		return _transaction_listener;
	}

	public NetworkContext getNetworkContext() {
		return _network;
	}

	/** Adds the transaction to the testcase: to its current page, or to a page it starts. */
	public void record(HttpTransaction txn) {
		WebPage finished = null;
		synchronized (this) {
			HTTPTestCase testcase = _testcase;
			if (!_recording || testcase == null)
				return;
			String url = urlOf(txn);
			if (url != null)
				_awaited.merge(url, -1, Integer::sum);
			long start = txn.getMetrics() == null ? System.currentTimeMillis() : txn.getMetrics().getStartTime();
			WebPage page = testcase.getNumberPages() == 0 ? null : testcase.getPage(testcase.getNumberPages() - 1);
			if (page == null || _force_new_page || (url != null && _navigations.remove(url) != null) || startsPage(txn, page)) {
				finished = page;
				if (finished != null)
					finish(finished, start);
				page = new WebPage(txn, start, null);
				testcase.add(page);
				_force_new_page = false;
			}
			else
				page.add(new CompositeWrapper(txn));
			if (txn.getMetrics() != null)
				page.setStopTime(Math.max(page.getStopTime(), txn.getMetrics().getStartTime() + txn.getMetrics().getDuration()));
			testcase.setStopTime(System.currentTimeMillis());
			_health.getHealthFlags().add(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED);
			_last_traffic = System.currentTimeMillis();
		}
		if (finished != null)
			for (iHTTPRecorderListener listener : _listeners)
				listener.finishedWebPage(finished);
		for (iHTTPRecorderListener listener : _listeners)
			listener.finishedCommand(txn);
	}

	/** Ends the page at the end of its last transaction; the time until the next page starts is its think time. */
	private static void finish(WebPage page, long next_start) {
		long stop = page.getStartTime();
		for (HttpTransaction txn : page.getTransactions())
			if (txn.getMetrics() != null)
				stop = Math.max(stop, txn.getMetrics().getStartTime() + txn.getMetrics().getDuration());
		page.setStopTime(stop);
		page.setTimeDelay(Math.max(0, next_start - stop));
	}

	/**
	 * With page grouping on, an HTML response starts a page unless the request was referred by
	 * a transaction of the current page.
	 */
	private static boolean startsPage(HttpTransaction txn, WebPage page) {
		if (!SystemProperties.getInstance().isPageAnalysisGroupingEnabled() || txn.getResponse() == null)
			return false;
		if (!"text/html".equalsIgnoreCase(txn.getResponse().getContentType()))
			return false;
		String referer = normalize(txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.REFERER));
		if (referer != null)
			for (HttpTransaction other : page.getTransactions())
				if (referer.equals(urlOf(other)))
					return false;
		return true;
	}

	private static String urlOf(HttpTransaction txn) {
		return normalize(txn.getRequest().getFullURL(txn.isSecure()));
	}

	/** scheme://host:port/path?query, the port always written and no fragment; null when not a URL. */
	static String normalize(String url) {
		if (url == null)
			return null;
		try {
			HttpUrl parsed = new HttpUrl(url.trim());
			if (parsed.getProtocol() == null)
				return null;
			boolean secure = parsed.getProtocol().equalsIgnoreCase("https");
			String hostport = parsed.getHostPort();
			return parsed.getProtocol().toLowerCase() + "://" + HostHeaderParser.getHost(hostport).toLowerCase() + ":" + HostHeaderParser.getPort(hostport, secure) + parsed.getPathQuery();
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Tells the recorder's server connection listeners, and follows the connections' transactions. */
	private final ConnectionListener _server_listener = new ConnectionListener() {
		public void connectionInitiated(ChannelConnectionHandler handler) {
			for (ConnectionListener listener : _server_connection_listeners)
				listener.connectionInitiated(handler);
		}

		public void connectionOpened(ChannelConnectionHandler handler) {
			for (ConnectionListener listener : _server_connection_listeners)
				listener.connectionOpened(handler);
		}

		public void connectionClosed(ChannelConnectionHandler handler, Error error) {
			for (ConnectionListener listener : _server_connection_listeners)
				listener.connectionClosed(handler, error);
		}
	};

	/** Tells the recorder's transaction listeners. */
	private final TransactionListener _transaction_listener = new TransactionListener() {
		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
			_last_traffic = System.currentTimeMillis();
			_open_transactions.put(txn, Boolean.TRUE);
			for (TransactionListener listener : _transaction_listeners)
				listener.requestStarted(txn, handler);
		}

		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			for (TransactionListener listener : _transaction_listeners)
				listener.requestCompleted(txn, handler);
		}

		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
			_last_traffic = System.currentTimeMillis();
			for (TransactionListener listener : _transaction_listeners)
				listener.responseStarted(txn, handler);
		}

		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			_open_transactions.remove(txn);
			for (TransactionListener listener : _transaction_listeners)
				listener.responseCompleted(txn, handler);
		}

		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
			for (TransactionListener listener : _transaction_listeners)
				listener.transactionRestartedForCAN(txn, handler);
		}

		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
			_open_transactions.remove(txn);
			String url = urlOf(txn);
			if (url != null)
				_awaited.merge(url, -1, Integer::sum);
			for (TransactionListener listener : _transaction_listeners)
				listener.transactionFailure(txn, handler, error);
		}
	};

	/** Serves the intercept's content to the browser instead of forwarding its requests. */
	public void registerIntercept(UrlIntercept intercept) {
		_intercepts.addIfAbsent(intercept);
	}

	@Override
	public RecordingHealth getRecordingHealthInfo() {
		return _health;
	}

	@Override
	public iConnectionMonitor getMonitor() {
		return _monitor;
	}

	/**
	 * Traffic is stalled when a transaction was started (by the proxy, or by the browser as its
	 * extension reports) and nothing was recorded for STALL_MILLIS.
	 */
	private final iConnectionMonitor _monitor = new iConnectionMonitor() {
		public boolean isStalled() {
			return _recording && (!_open_transactions.isEmpty() || _awaited.values().stream().anyMatch(n -> n > 0)) && _last_traffic > 0
				&& System.currentTimeMillis() - _last_traffic > STALL_MILLIS;
		}
	};

	private static final long STALL_MILLIS = 30000;

	private final CopyOnWriteArrayList<iHTTPRecorderListener> _listeners = new CopyOnWriteArrayList<iHTTPRecorderListener>();
	private final CopyOnWriteArrayList<ConnectionListener> _connection_listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final CopyOnWriteArrayList<ConnectionListener> _server_connection_listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final CopyOnWriteArrayList<TestcaseFactoryListener> _factory_listeners = new CopyOnWriteArrayList<TestcaseFactoryListener>();
	private final CopyOnWriteArrayList<TransactionListener> _transaction_listeners = new CopyOnWriteArrayList<TransactionListener>();
	private final CopyOnWriteArrayList<UrlIntercept> _intercepts = new CopyOnWriteArrayList<UrlIntercept>();
	private final List<BrowserConnectionHandler> _browser_connections = new CopyOnWriteArrayList<BrowserConnectionHandler>();
	private final Map<String, Long> _navigations = new ConcurrentHashMap<String, Long>();
	/** Per URL, the transactions the browser reported less those the proxy recorded, intercepted or failed: above 0, some are still to come. */
	private final Map<String, Integer> _awaited = new ConcurrentHashMap<String, Integer>();
	private final NetworkContext _network = new NetworkContext();
	private final Map<HttpTransaction, Boolean> _open_transactions = new ConcurrentHashMap<HttpTransaction, Boolean>();
	private ServerSocket _http_socket;
	private ServerSocket _ssl_socket;
	private volatile boolean _recording;
	private volatile boolean _force_new_page;
	private volatile long _last_traffic;
	private volatile int _in_use_http_port = -1;
	private volatile int _in_use_ssl_port = -1;
	private volatile HTTPTestCase _testcase;
	private volatile Repository _repository;
	private volatile Browser _browser;
	private volatile RecordingHealth _health = new RecordingHealth();
}
