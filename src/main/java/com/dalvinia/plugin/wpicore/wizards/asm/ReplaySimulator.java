/*
 * Runs a test case once through a replayer and points its traffic at two local diagnostic web
 * servers, one plain and one secure, that share a single response source. runReplay is the entry
 * point: it builds and starts the servers, registers a listener, starts play and waits on this
 * object's monitor. The listener's replayStopped clears the flag and wakes the waiting thread, or
 * the wait gives up after one minute. tearDown always stops the servers and clears the test case,
 * so a second runReplay on the same instance hits the null check and returns null.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.server.diagnostic.DiagnosticWebServer;
import com.dalvinia.net.http.server.diagnostic.VUResponseSource;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ReplaySimulator {
    protected WptRepository _repository;
    protected HTTPTestCase _testcase;

    public ReplaySimulator(WptRepository repository, HTTPTestCase testcase) {
        _repository = repository;
        _testcase = testcase;
    }

    /**
     * Returns the finished replay, or null when any exception occurs, including a null test case
     * or a timeout; the exception is logged and tearDown runs in both cases.
     */
    public HTTPTestCaseReplay runReplay() {
        try {
            return internalRunReplay();
        }
        catch (Exception e) {
            Debug.log.out("Exception while running diagnostic -", e);
            return null;
        }
        finally {
            tearDown();
        }
    }

    private HTTPTestCaseReplay internalRunReplay() throws ClassNotFoundException, IOException, InterruptedException {
        if (_testcase == null)
            throw new NullPointerException();

        _replayer = Replayer.createTestReplayer();
        // The plain and secure servers get the same VUResponseSource, and the listener also
        // registers it for virtual user events, so both ports serve from the source that sees the
        // replay.
        _source = new VUResponseSource();
        _server = new DiagnosticWebServer(new NetworkContext(), _source);
        _ssl_server = new DiagnosticWebServer(new NetworkContext(), _source);
        _ssl_server.setSecure(true);

        // Both servers start before play so their ports exist when aboutToStartReplay redirects
        // hosts to them.
        _server.start();
        _ssl_server.start();

        _replayer.addReplayerListener(createReplayerListener());
        _replayer.setTestcase(_repository, _testcase);
        _replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_NONINTERACTIVE);
        _replayer.setFastMode(true);

        // The flag is set and play is called while holding the monitor that replayStopped must
        // also take. A stop signalled during or right after play is therefore seen either way: it
        // clears the flag before the loop, or it waits until timedWait releases the monitor.
        synchronized (this) {
            _replaying = true;
            _replayer.play();
            // The remaining delay is recomputed on each pass because timedWait can return before
            // the deadline. For example, after 20 seconds the next wait is about 40 seconds.
            long stop_time = System.nanoTime()+ TimeUnit.MINUTES.toNanos(1);
            while (_replaying) {
                long delay = stop_time - System.nanoTime();
                // On timeout the virtual user's thread stack goes to stderr before the throw,
                // which runReplay turns into a null result.
                if (delay<=0) {
                    System.err.println("BaseReplayTest - replayer stuck:");
                    System.err.println(ThreadUtils.printStackTrace(_replayer.getVirtualUser().getThread().getStackTrace()));
                    throw new RuntimeException("Replay did not stop.");
                }
                TimeUnit.NANOSECONDS.timedWait(this, delay);
            }
        }
        return _replayer.getReplay();
    }

    private void tearDown() {
        // The null checks matter because an exception, such as the null test case, can occur
        // before the servers are created.
        if (_server != null )
            _server.stop();
        if (_ssl_server != null )
            _ssl_server.stop();

        _replayer = null;
        _repository = null;
        _testcase = null;
    }

    /**
     * Guarded by this object's monitor; runReplay sets it and the listener's replayStopped clears
     * it.
     */
    private boolean _replaying;
    private ReplayerListener createReplayerListener() {
        return new ReplayerListener() {
            public void aboutToStartReplay() {
                _replayer.getVirtualUser().addVUEventListener(_source);
                _replayer.getVirtualUser().getUserContext().getNetworkContext().
                setHostRedirect("127.0.0.1", _server.getPort(), _ssl_server.getPort());
            }

            public void replayStarted() {
            }

            public void replayPaused() {
            }

            public void replayStopped() {
                // Takes the outer instance's monitor, the one runReplay waits on, so the cleared
                // flag is seen and notify wakes the waiting thread.
                synchronized (ReplaySimulator.this) {
                    _replaying = false;
                    ReplaySimulator.this.notify();
                }
            }

            public void isThinking(boolean thinking) {
            }

            public void pageCompleted(Object id) {
            }
        };
    }

    protected boolean _twiddle_userstate = true;
    private Replayer _replayer;
    private DiagnosticWebServer _server;
    private DiagnosticWebServer _ssl_server;
    private VUResponseSource _source;
}
