package com.dalvinia.plugin.wpicore.verification;

import com.webperfcenter.model.CompositeTools;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Removes Dynatrace RUM JavaScript agent beacon transactions.
 *
 * <p>Beacon requests go to paths like /rb_{UUID}. These vendor-injected artifacts
 * are unnecessary for replay and are excluded.</p>
 */
public class DynatraceBeaconRemover extends PrioritizedFinishable
{
    private final TransactionIterator _iterator;

    /**
     * Matches the Dynatrace beacon path at the start of the URL path component.
     * Format: /rb_{8-4-4-4-12 hex UUID}
     *
     * <p>The pattern is anchored with ^ at the start of the path.</p>
     */
    private static final Pattern DYNATRACE_BEACON_PATTERN = Pattern.compile(
        "^/rb_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Creates a new DynatraceBeaconRemover.
     *
     * @param testcase the test case to process
     */
    public DynatraceBeaconRemover(HTTPTestCase testcase)
    {
        // Priority -4 places this between IncapsulaResourceRemover (-5) and
        // Cookie2CookieLineBuster (-3). Per the ordering noted in NetworkArtifactRemover, a higher
        // value runs later.
        super(-4);
        _iterator = new TransactionIterator(testcase);
    }

    /**
     * Checks if a transaction is a Dynatrace RUM beacon.
     *
     * <p>Extracts the URL path (stripping scheme, host, port, and query string)
     * and tests it against the known Dynatrace rb_ agent beacon pattern.</p>
     *
     * @param txn the transaction to check
     * @return true if the transaction is a Dynatrace beacon
     */
    protected boolean isDynatraceBeacon(HttpTransaction txn)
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

        // find() with the ^ anchor acts as a prefix test, so text after the UUID is allowed, e.g.
        // "/rb_<uuid>/x". CASE_INSENSITIVE also accepts uppercase hex.
        return DYNATRACE_BEACON_PATTERN.matcher(path).find();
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
            // With no scheme, the first '/' starts the path: "host/x" gives "/x", and "/x" stays
            // "/x".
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
            monitor.beginTask(TextFactory.getText("DynatraceBeaconRemover.running"),
                              CompositeTools.getChildCount(_iterator.getTestcase(), 2));
        }

        // Removal goes through the iterator so the walk continues past the removed transaction.
        while(_iterator.next())
        {
            if(isDynatraceBeacon(_iterator.getTransaction()))
            {
                _iterator.remove();
            }

            if(monitor != null)
            {
                // Removed transactions count as work too, so progress matches the total passed to
                // beginTask.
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
