package com.webperfcenter.trainer.recorder;

import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.repository.Repository;
import com.webperfcenter.browser.Browser;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;

/**
 * Records a testcase from the traffic a browser sends through the recording proxy: the recording's
 * state, testcase and repository, the browser, the proxy's ports, the intercepts served to the
 * browser, the health of the recording and its listeners.
 */
public class Recorder implements iRecorder, TestcaseFactory {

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

	/**
	 * Starts recording into a new testcase of the repository.
	 * @throws IllegalStateException when a recording is running
	 */
	void startRecording(String testcase_name, Repository repository) {
		synchronized (this) {
			if (_recording)
				throw new IllegalStateException("A recording is running");
			startProxy(testcase_name);
			_repository = repository;
			_health = new RecordingHealth();
			_force_new_page = false;
			_recording = true;
		}
		for (iHTTPRecorderListener listener : _listeners)
			listener.started();
	}

	/**
	 * Opens the recording proxy on the configured ports.
	 * @throws UnsupportedOperationException always: the recording proxy is not part of this build
	 *         (left to the issue that adds the recording proxy).
	 */
	private void startProxy(String testcase_name) {
		throw new UnsupportedOperationException("Recording " + testcase_name + " needs the recording proxy, which this build does not hold");
	}

	/** Stopping (false) ends the recording, tells the listeners and wakes those waiting for the end. */
	public void setRecording(boolean recording) {
		if (recording) {
			if (!_recording)
				throw new IllegalStateException("A recording is started by its record command");
			return;
		}
		synchronized (this) {
			if (!_recording)
				return;
			_recording = false;
			_in_use_http_port = -1;
			_in_use_ssl_port = -1;
			notifyAll();
		}
		for (iHTTPRecorderListener listener : _listeners)
			listener.stopped();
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

	/** The port the proxy takes for HTTP, from the settings. */
	public int getHttpPort() {
		return SystemProperties.getInstance().getPort();
	}

	/** The port the proxy takes for HTTPS, from the settings. */
	public int getHttpsPort() {
		return SystemProperties.getInstance().getSecurePort();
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
		throw new UnsupportedOperationException("Moving the recording proxy to ports " + getHttpPort() + " and " + getHttpsPort()
			+ " needs the recording proxy, which this build does not hold");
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

	/** Traffic is stalled when a transaction was started and nothing was recorded for STALL_MILLIS. */
	private final iConnectionMonitor _monitor = new iConnectionMonitor() {
		public boolean isStalled() {
			return _recording && _last_traffic > 0 && System.currentTimeMillis() - _last_traffic > STALL_MILLIS;
		}
	};

	private static final long STALL_MILLIS = 30000;

	private final CopyOnWriteArrayList<iHTTPRecorderListener> _listeners = new CopyOnWriteArrayList<iHTTPRecorderListener>();
	private final CopyOnWriteArrayList<ConnectionListener> _connection_listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final CopyOnWriteArrayList<ConnectionListener> _server_connection_listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final CopyOnWriteArrayList<TestcaseFactoryListener> _factory_listeners = new CopyOnWriteArrayList<TestcaseFactoryListener>();
	private final CopyOnWriteArrayList<TransactionListener> _transaction_listeners = new CopyOnWriteArrayList<TransactionListener>();
	private final CopyOnWriteArrayList<UrlIntercept> _intercepts = new CopyOnWriteArrayList<UrlIntercept>();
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
