package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.webperfcenter.trainer.recorder.RecordingHealth;
import com.webperfcenter.trainer.recorder.iConnectionMonitor;
import com.webperfcenter.trainer.recorder.iRecorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of the real-browser recording: whether one runs, and the testcase and repository it
 * records into. Capturing the browser's events comes with the browser driver.
 */
public class RealBrowserRecorder implements iRecorder {

	private static final RealBrowserRecorder INSTANCE = new RealBrowserRecorder();

	private final List<RealBrowserRecorderListener> _listeners = new CopyOnWriteArrayList<RealBrowserRecorderListener>();
	private volatile boolean _recording;
	private volatile SteppedTestcase _testcase;
	private volatile Repository _repository;
	private final RecordingHealth _health = new RecordingHealth();

	private RealBrowserRecorder() {
	}

	public static RealBrowserRecorder getInstance() {
		return INSTANCE;
	}

	public void addListener(RealBrowserRecorderListener listener) {
		_listeners.add(listener);
	}

	@Override
	public RecordingHealth getRecordingHealthInfo() {
		return _health;
	}

	/** The browser talks to its servers directly, so there is no proxied traffic that could stall. */
	@Override
	public iConnectionMonitor getMonitor() {
		return () -> false;
	}

	@Override
	public boolean getRecording() {
		return _recording;
	}

	/** @return the testcase of the recording running or last run, or null */
	public SteppedTestcase getTestcase() {
		return _testcase;
	}

	public Repository getRepository() {
		return _repository;
	}

	/** Starts recording into the testcase of the repository. */
	public synchronized void startRecording(Repository repository, SteppedTestcase testcase) {
		if (_recording)
			throw new IllegalStateException("a real-browser recording is running");
		_repository = repository;
		_testcase = testcase;
		_recording = true;
		for (RealBrowserRecorderListener listener : _listeners)
			listener.started();
	}

	public synchronized void stopRecording() {
		if (!_recording)
			return;
		_recording = false;
		for (RealBrowserRecorderListener listener : _listeners)
			listener.stopped();
	}
}
