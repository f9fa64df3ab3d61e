/*
 * A background thread that, every refresh milliseconds until shutdown or interruption, queues the
 * time elapsed since the load test's start as the label's text through the shared AsyncUpdater and
 * then calls the doWork hook.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.DateUtil;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.swt.widgets.Label;

//
// Thread for updating on screen time counters
// without continuously scheduling sync update call
//

public class AsyncClockUpdater extends Thread {

    public AsyncClockUpdater(LoadtestResult result, Label label, long refresh) {
        _result = result;
        _label = label;
        _updater = AsyncUpdater.getInstance();
        _refresh = refresh;
    }

    public final void run() {
        while (!_quit) {
            _updater.updateLabel(_label, DateUtil.toDurationString(System.currentTimeMillis() - _result.getStartTime(), 1));

            doWork();

            try {
                sleep(_refresh);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    protected void doWork() {}

    public void shutdown() {
        _quit = true;
    }

    /**
     * Volatile so the loop in run sees a shutdown call made from another thread; the flag is read
     * only between sleeps.
     */
    private volatile boolean _quit = false;

     private Label _label;
    private long _refresh;
    private AsyncUpdater _updater;
    private LoadtestResult _result;
}
