package com.dalvinia.plugin.wpicore.verification;

import com.webperfcenter.model.CompositeTools;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Removes Incapsula resource transactions.
 *
 * <p>These are requests whose path starts with /_Incapsula_Resource.
 * These vendor-injected artifacts are unnecessary for replay and are excluded.</p>
 */
public class IncapsulaResourceRemover extends PrioritizedFinishable
{
    private static final String INCAPSULA_PATH = "/_Incapsula_Resource";

    private final TransactionIterator _iterator;

    /**
     * Creates a new IncapsulaResourceRemover.
     *
     * @param testcase the test case to process
     */
    public IncapsulaResourceRemover(HTTPTestCase testcase)
    {
        // Priority -5 is the lowest of these removers, so under the ordering noted in
        // NetworkArtifactRemover this one runs first.
        super(-5);
        _iterator = new TransactionIterator(testcase);
    }

    /**
     * Checks if a transaction is an Incapsula resource request.
     *
     * <p>Extracts the URL path (stripping scheme, host, port, and query string)
     * and tests it against the known Incapsula resource path prefix.</p>
     *
     * @param txn the transaction to check
     * @return true if the transaction is an Incapsula resource request
     */
    protected boolean isIncapsulaResource(HttpTransaction txn)
    {
        HttpRequest request = txn.getRequest();
        if(request == null)
        {
            return false;
        }

        String url = request.getFullURL(txn.isSecure());
        if(url == null)
        {
            return false;
        }

        String path = extractPath(url);
        if(path == null)
        {
            return false;
        }

        // This test is case-sensitive, unlike the Dynatrace pattern. It is a plain prefix test, so
        // "/_Incapsula_ResourceX" also matches.
        return path.startsWith(INCAPSULA_PATH);
    }

    /**
     * Extracts the path component from a URL by stripping scheme, host, port, and query string.
     *
     * <p>For example: "https://host/path/to/resource?query=1" returns "/path/to/resource"</p>
     *
     * @param url the full URL
     * @return the path component, or null if it cannot be determined
     */
    private String extractPath(String url)
    {
        // Find the start of the path after host:port.
        // scheme ends at "://" then the next "/" starts the path.
        int path_start = url.indexOf("://");
        if(path_start >= 0)
        {
            path_start = url.indexOf('/', path_start + 3);
        }
        else
        {
            path_start = url.indexOf('/');
        }

        if(path_start < 0)
        {
            return null;
        }

        int query_start = url.indexOf('?', path_start);
        if(query_start >= 0)
        {
            return url.substring(path_start, query_start);
        }

        return url.substring(path_start);
    }

    @Override
    public void run(IProgressMonitor monitor) throws InterruptedException
    {
        if(monitor != null)
        {
            monitor.beginTask(TextFactory.getText("IncapsulaResourceRemover.running"),
                              CompositeTools.getChildCount(_iterator.getTestcase(), 2));
        }

        while(_iterator.next())
        {
            if(isIncapsulaResource(_iterator.getTransaction()))
            {
                // Removal goes through the iterator so the walk continues past the removed
                // transaction.
                _iterator.remove();
            }

            if(monitor != null)
            {
                monitor.worked(1);
                if(monitor.isCanceled())
                {
                    // Cancellation is checked after each transaction, so removals already made
                    // stay in the testcase.
                    throw new InterruptedException();
                }
            }
        }
    }
}
