/*
 * Tracks the application's current state in a single atomic reference and broadcasts each change
 * to the registered AppStateListeners. The eagerly created instance subscribes at construction to
 * the HTTP recorder, the real-browser recorder, the replayer, the load test controller and the
 * Eclipse job manager. Each inner listener translates those events into an AppState and applies it
 * through setState or compareAndSetState. Both methods notify through _listener, a dispatcher
 * proxy that forwards the call to the targets added with addAppStateListener.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.recorder.iHTTPRecorderListener;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.playback.PrepareLoadEnginesJob;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorderListener;
import com.dalvinia.swt.async.AsyncProxy;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.ListenerManager;
import com.dalvinia.util.MethodDispatcher;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Widget;

/**
 * Singleton that keeps track of the application's state and notifies AppStateListeners any time
 * the application's state changes.
 * 
 * 
 */
public class AppStateMonitor {
    public static AppStateMonitor getInstance() {
        return INSTANCE;
    }

    private AppStateMonitor() {
        // _recorder_listener comes from its field initializer, which runs before this constructor
        // body; the other listeners are final fields assigned only here.
        Recorder.getInstance().addRecorderListener(_recorder_listener);
        _browser_recorder_listener = new BrowserRecorderListener();
        RealBrowserRecorder.getInstance().addListener(_browser_recorder_listener);
        _replayer_listener = new ReplayStateListener();
        Replayer.getInstance().addReplayerListener(_replayer_listener);
        _loadtest_listener = new LoadtestControllerListener();
        LoadtestController.getInstance().addListener(_loadtest_listener);
        
        _job_listener = new LoadTestPrepJobListener();
        Job.getJobManager().addJobChangeListener(_job_listener);
    }
    
    public void dispose() {
        Recorder recorder = Recorder.getInstance();
        if(recorder != null) {
        	recorder.removeRecorderListener(_recorder_listener);
        }
        
        Replayer replayer = Replayer.getInstance();
        if(replayer != null) {
        	replayer.removeReplayerListener(_replayer_listener);
        }
        
        if(_loadtest_listener != null) {
            LoadtestController.getInstance().removeListener(_loadtest_listener);
        }
        
        Job.getJobManager().removeJobChangeListener(_job_listener);
    }
    
    /**
     * Notifies only when the value actually changes. If two threads both request IDLE while the
     * state is RECORDING, one compareAndSet succeeds and notifies, and the other rereads IDLE and
     * exits silently. A failed compareAndSet means another thread changed the state in between, so
     * the loop rereads and tries again.
     */
    void setState(AppState state) {
        while (true) {
            AppState oldstate = _state.get();
            
            //spin until this transition to this new state either wins the compareAndSet or is set
            // by some competing thread that is a more recent request.
            if (!state.equals(oldstate)) {
                boolean success = _state.compareAndSet(oldstate, state);
                if (success) {
                    if(_debug_state) {
                        Debug.log.out("AppStateMonitor.setState() - " + _state);
                    }
                    _listener.applicationStateChanged(state);
                    break;  //win the race or pass the flag
                }
            } else {
                break;  //Current state is same as the state proposed to set so we're done
            }
        }
    }

    /**
     * Compares the Current state to an Expected state and sets a New state if and only if
     *   the current state is the expected state.
     * @param expected state to compare the current state to.
     * @param newstate new state to set
     * @return True if the current state is set as the new state and the listener is called, else false.
     */
    boolean compareAndSetState(AppState expected, AppState newstate) {
        // Asking to replace a state with itself is a no-op that returns false without notifying.
        if (!expected.equals(newstate)) {
            // Example: a prep job sets LOADTEST_INITIALIZING, load test events then set
            // LOADTESTING, and when the job finishes this compare fails against LOADTESTING, so
            // the running test is not reset to IDLE.
            boolean changed = _state.compareAndSet(expected, newstate);
            if(changed) {
                if(_debug_state) {
                    Debug.log.out("AppStateMonitor.setState() - " + _state);
                }
                _listener.applicationStateChanged(newstate);
            }
            return changed;
        }
        return false;
    }
    
    public AppState getState() {
        return _state.get();
    }

    public void addAppStateListener(AppStateListener listener) {
        _listener_manager.addTarget(listener);
    }

    public void addAsyncAppStateListener(AppStateListener listener, Widget disposer) {
        AsyncProxy.registerAsyncListenerUntilDisposed(listener, (ListenerManager) _listener_manager, disposer, AppStateListener.class);
    }

    public void removeAppStateListener(AppStateListener listener) {
        _listener_manager.removeTarget(listener);
    }

    /**
     * Each target receives the AppStateListener calls made on _listener.
     */
    private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher(AppStateListener.class);
    /**
     * Both state-setting methods notify through this proxy rather than walking a listener list
     * themselves.
     */
    protected final AppStateListener _listener = (AppStateListener) MethodDispatcher.getImplementation(_listener_manager);

    private class RecorderListener implements iHTTPRecorderListener {
		public void finishedCommand(HttpTransaction c) {
		}

		public void finishedWebPage(WebPage wp) {
		}

		/**
		 * Only start and stop affect the state; the per-transaction and per-page callbacks are
		 * ignored.
		 */
		public void started() {
			setState(AppState.RECORDING);
		}

		public void stopped() {
			setState(AppState.IDLE);
		}
    }
    
    private class BrowserRecorderListener implements RealBrowserRecorderListener {

        /**
         * Shares RECORDING and IDLE with the HTTP recorder, so a stop from either recorder returns
         * the state to IDLE.
         */
        public void started() {
            setState(AppState.RECORDING);
        }

        public void stopped() {
            setState(AppState.IDLE);
        }
        
    }

    private class ReplayStateListener implements ReplayerListener {

		public void aboutToStartReplay() {
		}

		public void pageCompleted(Object id) {
		}

		public void replayStarted() {
			setState(AppState.REPLAYING);
		}
		
		public void replayPaused() {
		    setState(AppState.REPLAYING_PAUSED);
		}

		public void replayStopped() {
			setState(AppState.IDLE);
		}

        /**
         * Toggles between REPLAYING_THINKING and REPLAYING while a replay runs.
         */
        public void isThinking(boolean thinking) {
            if(thinking) {
                setState(AppState.REPLAYING_THINKING);
            }
            else {
                setState(AppState.REPLAYING);
            }
        }
    }

    private class LoadtestControllerListener implements iProcessListener {

        public void update(ProcessEvent t) {
        	// event types 0, 1 and 2; type 2 at 100 percent means the load test is over
        	if(t.getType() == 2 && t.getPercentFinished() == 100) {
        		setState(AppState.IDLE);
        	}
        	else if (t.getType() == 1 || t.getType() == 0 || t.getType() == 2) {
                setState(AppState.LOADTESTING);
            }
        }
        
    }
    
    private class LoadTestPrepJobListener extends JobChangeAdapter {
        /**
         * The job manager reports every job, so only PrepareLoadEnginesJob instances move the
         * state.
         */
        @Override
        public void scheduled(IJobChangeEvent event) {
            if(event.getJob() instanceof PrepareLoadEnginesJob) {
                setState(AppState.LOADTEST_INITIALIZING);
            }
        }
        
        @Override
        public void done(IJobChangeEvent event) {
            if(event.getJob() instanceof PrepareLoadEnginesJob) {
                // Conditional so that finishing preparation reverts to IDLE only if nothing has
                // moved the state on since the job was scheduled.
                compareAndSetState(AppState.LOADTEST_INITIALIZING,AppState.IDLE);
            }
        }
    }
    
    /**
     * Created when the class loads, so the first getInstance() call also subscribes to all the
     * event sources.
     */
    private static final AppStateMonitor INSTANCE = new AppStateMonitor();
    /**
     * Starts as IDLE; AtomicReference lets concurrent callers swap the value without locking.
     */
    private final AtomicReference<AppState> _state = new AtomicReference<AppState>(AppState.IDLE);

    private final RecorderListener _recorder_listener = new RecorderListener();
    private final RealBrowserRecorderListener _browser_recorder_listener;
    private final ReplayStateListener _replayer_listener;
    private final LoadtestControllerListener _loadtest_listener;
    private final IJobChangeListener _job_listener;
    
    /**
     * Read once at class initialisation; when true, every successful state change is logged.
     */
    public static boolean _debug_state = DebugProperties.getDebugState("AppStateMonitor.state");
}
