/*
 * Sends one HTTP transaction through its own channel runner and connection pool and blocks until a
 * response or an error arrives. Listener callbacks from the runner's threads record the timing,
 * set the subtask text, and store the result under this object's lock. They wake the waiting run
 * loop with notifyAll. The loop also wakes itself every 750 ms to check for cancellation.
 * getResponse and getError read the stored result under the same lock.
 */
package com.dalvinia.jface.progress;

import com.webperfcenter.net.TransactionTimingInfo;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs an HTTP request with progress monitor updates.
 */
public class UrlRequestRunnable implements IRunnableWithProgress
{
	public UrlRequestRunnable(NetworkContext context, HttpTransaction transaction)
	{
		_network_context = context;
		_transaction = transaction;
		// Timing is tied to this transaction now; the listener marks each phase as the callbacks
		// arrive.
		_timing_info = new TransactionTimingInfo(transaction);
	}

	public synchronized HttpResponse getResponse()
	{ return _response; }

	public synchronized com.webperfcenter.util.Error getError()
	{ return _txn_error; }

	/**
	 * notifyAll wakes the run loop at once, so the new phase shows before the next timed wakeup.
	 */
	synchronized void setSubTask(String task)
	{
		_subtask = task;
		notifyAll();
	}

	/**
	 * Runs the transaction, reporting status and waiting until a response or an error is received.
	 *
	 * @param monitor
	 * @throws InterruptedException this is thrown if the caller cancels
	 */
	@Override
	public void run(IProgressMonitor monitor)
	throws InvocationTargetException, InterruptedException
	{
		boolean secure = _transaction.isSecure();
		HttpRequest request = _transaction.getRequest();
		String url = request.getFullURL(secure);
        monitor.beginTask(url, IProgressMonitor.UNKNOWN);

        final IOChannelRunner runner = new IOChannelRunner(CoreThreadUtils.getWpiCoreThreadGroup());
        try
        {
            // Non-daemon runner threads keep running even if only daemon threads remain.
            runner.setDaemon(false);
            // A new pool per run means no connection is shared with other requests.
            ServerConnectionHandlerPool pool = new ServerConnectionHandlerPool(runner, _network_context, null);
            pool.setTransactionListener(_listener);

    		String hostport = request.getRequestLine().getUrl().getHostPort();
    		// Requests whose URL has no host part fall back to the Host header.
    		if (hostport == null)
    			hostport = request.getHeaders().getHeaderValueByID(HeaderID.HOST);

    		hostport = HttpConstants.makeHostPortExplicit(hostport, secure);
            ServerConnectionHandler handler = pool.getHandler(hostport, url, secure);

        	// The runner is started before sending, so its threads are running when the listener
        	// callbacks are due.
        	runner.start();
            handler.sendRequest(_transaction);

            synchronized (this)
            {
            	String lastsubtask = null;
	            // The loop exits on whichever comes first, a response or an error; with neither,
	            // it runs until cancellation.
	            while ((_response == null) && (_txn_error==null))
	            {
		        	// Cancelling throws out of the loop, and the finally block still disposes the
		        	// runner.
		        	if (monitor.isCanceled())
		        		throw new InterruptedException();

		        	// Subtask values are compared by identity; each comes from a setSubTask call
		        	// and is shown once per change.
		        	if (lastsubtask != _subtask)
		        	{
		        		lastsubtask = _subtask;
		        		monitor.subTask(TextFactory.getText(lastsubtask));
		        	}
	            	// wait releases the lock, so the listener can store the result, and the
	            	// timeout bounds how late cancellation is noticed.
	            	wait(750);
	            }
            }
        }
        finally
        {
        	// Disposing in finally releases the runner whether the run succeeds, fails or is
        	// cancelled.
        	runner.dispose();
        }
        // monitor.done is skipped when an exception leaves run.
        monitor.done();
	}

    private final TransactionListener _listener = new TransactionListener()
	{
	    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	    {}

	    /**
	     * Records the failure, substituting a generic error if none is given, and wakes the waiting thread.
	     */
	    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.webperfcenter.util.Error error)
	    {
			// Substituting a generic error keeps the run loop's exit test true even when the
			// failure carries no error.
			if (error == null)
				error = new com.webperfcenter.util.Error(TextFactory.getText("Unknown"));

	    	synchronized (UrlRequestRunnable.this)
	    	{
				_txn_error = error;
				UrlRequestRunnable.this.notifyAll();
	    	}
	    }

	    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	    {
	    	_timing_info.responseStarted();
	    	setSubTask("receiving");
	    }

	    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	    {
	    	_timing_info.responseCompleted();

	    	synchronized(UrlRequestRunnable.this)
	    	{
				// The response is read from the handler that sent it, and the response size
				// recorded on the transaction's metrics is its content length.
				_response = ((ServerConnectionHandler)handler).peekResponse();
				_transaction.getMetrics().setResponseSize(_response.getContentLength());
		    	UrlRequestRunnable.this.notifyAll();
	    	}
	    }

	    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	    {
	    	_timing_info.requestStarted();
	    	setSubTask("sending");
	    }

	    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	    {
	    	_timing_info.requestCompleted();
	    	setSubTask("waiting");
	    }
	};

	private final NetworkContext _network_context;
    final HttpTransaction _transaction;
    private String _subtask;
    final TransactionTimingInfo _timing_info;
	/**
	 * Package-private and written only under the runnable's lock; non-null ends the wait loop.
	 */
	HttpResponse _response;
	com.webperfcenter.util.Error _txn_error;
}
