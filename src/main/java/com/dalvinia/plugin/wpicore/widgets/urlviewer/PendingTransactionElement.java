/*
 * Tracks one in-flight HTTP transaction for display: its URL, title, method, byte counts and
 * elapsed time. Construction hooks a BandwidthListener onto the connection's underlying channel
 * handler, with two counters seeded from the handler's current totals. dispose swaps in the no-op
 * adapter and stops the clock. Timing runs on System.nanoTime from field initialization until
 * stop, and stop shares the instance lock with the duration read so the stopped flag and stop time
 * are always seen together.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.param.OutOfDataError;
import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.metrics.collection.BandwidthListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.naming.RequestTitleGenerator;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.io.RawDataTransferAdapter;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PendingTransactionElement {
    PendingTransactionElement(HttpTransaction txn, ServerConnectionHandler handler) {
        _txn = txn;
        _handler = handler;

        // The counters start from the handler's totals at this moment, not from zero.
        _bytes_sent = new AtomicLong(_handler.getBytesWritten());
        _bytes_received = new AtomicLong(_handler.getBytesRead());
        _listener = new BandwidthListener(_bytes_received, _bytes_sent);

        // This replaces any listener already set on the channel handler, and dispose puts the
        // no-op adapter back.
        _handler.getUnderlyingChannelHandler().setRawDataTransferListener(_listener);

        //figure out the URL
        String url = null;
        // When the assembler is a data-source adapter, the URL is taken from the request data
        // source's URL source. If that source is out of data, the error is logged and the
        // request's own full URL is used, just as for any other assembler.
        HttpAssembler<?> assembler = _handler.getAssembler();
        if (assembler instanceof HttpAssemblerAdapter) {
            HttpAssemblerAdapter ds_assembler_adapter = (HttpAssemblerAdapter) assembler;

            RequestDataSource ds = ds_assembler_adapter.getBaseRequest();

            try {
                url = DataSourceAssembler.getValueAsString(ds_assembler_adapter.getAssembler(), ds.getUrlSource());
            } catch (OutOfDataError oode) {
                Debug.log.out("PendingTransactionElement - unable to resolve URL for a request that has already been started?", oode);
            }
        }

        if (url == null)
            url = txn.getRequest().getFullURL(txn.isSecure());

        _url = url;

        String title = txn.getTitle();
        //TODO: better to pre-cache titles in our program rather than calculating on the fly
        if (title == null) {
            title = RequestTitleGenerator.getTitle(new HttpUrl(url), null, false);
        }

        _title = title;
    }

    void dispose() {
        // The listener is detached first so later transfers on the connection no longer reach this
        // element's counters; only then is the duration frozen.
        _handler.getUnderlyingChannelHandler().setRawDataTransferListener(RawDataTransferAdapter.NO_OP_ADAPTER);
        stop();
    }

    public long getBytesReceived() {
        return _bytes_received.get();
    }

    public long getBytesSent() {
        return _bytes_sent.get();
    }

    /**
     * @return duration in milliseconds
     */
    public long getDurationMs() {
        long end_time;
        synchronized (this) {
            if (_stopped)
                end_time = _stop_time;
            else
                end_time = System.nanoTime();
        }

        // For example, stopping 2,500,000,000 ns after creation gives 2500 ms. While the element
        // is still active, the figure grows with each call.
        return TimeUnit.NANOSECONDS.toMillis(end_time - _creation_time);
    }

    /**
     * Calling stop a second time moves the stop time forward.
     */
    public synchronized void stop() {
        this._stopped = true;
        _stop_time = System.nanoTime();
    }

    public synchronized boolean isActive() {
        return !_stopped;
    }


    public String getTitle() {
        return _title;
    }

    public String getUrl() {
        return _url;
    }

    public String getMethod() {
        // The method is read from the live transaction on every call rather than cached.
        return _txn.getRequest().getRequestLine().getMethodString();
    }

    private final HttpTransaction _txn;
    private final ServerConnectionHandler _handler;
    private final AtomicLong _bytes_sent;
    private final AtomicLong _bytes_received;
    private final BandwidthListener _listener;
    /**
     * Field initializers run before the constructor body, so the clock starts as the object is
     * created.
     */
    private final long _creation_time = System.nanoTime();

    private long _stop_time;
    private boolean _stopped;
    private final String _url;
    private final String _title;
}
