package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.RecursiveCompositeListener;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseEnumerationListener;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.net.EffectiveSpeedMeasurement;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Display;

/**
 * Tracks the ongoing set of transactions from the start of the test case recording, finding
 * the best test to bandwidth test with.
 *
 */
public class BandwidthTransactionAnalyzer extends RecursiveCompositeListener implements HTTPTestCaseEnumerationListener {
	/**
	 * Creates a recorder which should only follow the received transactions.
	 *
	 * @param rules				The rules which determine how to prioritize traffic.
	 * @param mandatory			The mandatory filter (set of load balancing constraints.)
	 * @param display			The display used to run the analysis of new transactions in the UI thread.
	 *
	 * @param testcases			The test cases we are interested in tracking; for each one we will be recording.
	 *
	 * @precondition rules, mandatory and display must be non-null.
	 */
	public BandwidthTransactionAnalyzer(final List<ToggleRule> rules, final TransactionFilter mandatory, final Display display, final Collection<HTTPTestCase> testcases)
	{
		Assert.isNotNull(rules);
		_rules = rules;

		Assert.isNotNull(mandatory);
		_mandatory_filter = mandatory;

		Assert.isNotNull(display);
		_display = display;
		_testcases = testcases;

		// Attaches without a null check, so testcases must also be non-null.
		for (final HTTPTestCase testcase : testcases)
			attachTo(testcase, false);
		// Scans the transactions already in the test cases, so the first candidate reflects what
		// was recorded before attaching.
		reset();
	}

	public void dispose()
	{
		// Swapped under the lock, so a notification that runs after this point uses the empty
		// array.
		synchronized(this) {
			_listeners = NO_LISTENERS;
		}
		for (final HTTPTestCase testcase : _testcases)
			detachFrom(testcase, false);
	}

	@Override
	protected boolean introduceElement(final iComposite parent, final iComposite element, final Integer index_hint)
	{
		final Object ele = unwrap(element);
		if (ele instanceof HttpTransaction) {
			final HttpTransaction txn = (HttpTransaction) ele;
			// Evaluation is deferred to the UI thread, which keeps the listener contract that
			// notifications arrive there; the model event itself returns at once.
			_display.asyncExec(new Runnable() {
				public void run()
				{
					considerCandidate(txn);
				}
			});
		}
		return true;	// always allow the event to propagate.
	}

	@Override
	protected boolean discardElement(final iComposite parent, final iComposite element, final Integer index)
	{
		final Object ele = unwrap(element);
		if (ele instanceof HttpTransaction) {
			// Identity comparison. Removing the current best queues a full rescan and vetoes this
			// removal by returning false.
			if (getBestCandidate() == ele) {
				_display.asyncExec(new Runnable() {
					public void run()
					{
						reset();
					}
				});

				/*
				 * Prevent the well-known transaction from being removed.
				 */
				return false;
			}
		}
		return true;
	}

	static Object unwrap(Object element)
	{
		// Strips any depth of nested wrappers; anything else, including null, is returned as it
		// is.
		while (element instanceof CompositeWrapper)
			element = ((CompositeWrapper) element).getWrappedObject();
		return element;
	}

	/**
	 * Re-computes the best transaction for a test based on the analysis.	<br/>
	 * (For instance, this may have to be called if the model is built and transactions are removed.)
	 */
	public void reset()
	{
		final BandwidthTransactionAnalysisListener[] listeners;
		final HttpTransaction candidate;
		synchronized(this) {
			listeners = _listeners;
			_best_candidate = null;
			// With -1, any transaction that passes the mandatory filter scores higher, even with
			// zero rules, and so gets a fresh estimator.
			_candidate_rules_passed = -1;
			_bandwidth_estimator = null;

			/*
			 * Prevent notifications on the model before it's built.
			 */
			_listeners = NO_LISTENERS;
			try {
				TestCaseEnumerator.enumerateHTTPTestcase(_testcases, this).enumerate();
			} finally {
				_listeners = listeners;
			}

			candidate = _best_candidate;
		}

		// Notifies outside the lock from the array read under it, so listeners added or removed
		// meanwhile don't change this round.
		for (final BandwidthTransactionAnalysisListener listener : listeners)
			listener.candidateDiscovered(candidate);
	}

	public synchronized void addListener(final BandwidthTransactionAnalysisListener listener)
	{
		Assert.isNotNull(listener);
		// The field is replaced under the lock; notifiers iterate a reference read under the same
		// lock.
		_listeners = (BandwidthTransactionAnalysisListener[]) ArrayUtils.addTo(_listeners, listener);
	}

	public synchronized void removeListener(final BandwidthTransactionAnalysisListener listener)
	{
		_listeners = (BandwidthTransactionAnalysisListener[]) ArrayUtils.removeFrom(_listeners, listener);
	}

	void considerCandidate(final HttpTransaction txn)
	{
		final BandwidthTransactionAnalysisListener[] listeners;
		synchronized(this){
			// A transaction that fails here never changes state, even when there is no candidate
			// yet.
			if (!_mandatory_filter.select(txn)) return;	// does not meet mandatory criteria

			// get number of rules passed
			int rulespassed = 0;
			// The score is a plain count of passing rules, so passing rules 1 and 3 ties with
			// passing rules 2 and 3.
			for (final ToggleRule rule : _rules)
				if (rule._filter.select(txn)) rulespassed++;

			/*
			 * Don't accept if we have an existing candidate of higher quality.
			 */
			if (rulespassed < _candidate_rules_passed)
				return;

			/*
			 * Allow anything if no best candidate.
			 */
			boolean accept = (_best_candidate == null);

			/*
			 * A new filter passes now; then clear the bandwidth estimation and restart.
			 */
			if (rulespassed > _candidate_rules_passed) {
				// A higher score restarts the estimator, so later ties are only judged against
				// transactions with this score.
				_bandwidth_estimator = new RecordedBandwidthEstimator(EffectiveSpeedMeasurement.INSTANCE);
				accept = true;
			}
			// Always called, even when already accepted, so the estimator sees this transaction.
			// It is non-null here because an empty state has a score of -1 and takes the branch
			// above. With an equal score, acceptance depends only on this result.
			accept |= _bandwidth_estimator.update(txn);
			if (!accept) return;

			_candidate_rules_passed = rulespassed;
			_best_candidate = txn;
			// Read under the lock; listeners are called outside it.
			listeners = _listeners;
		}

		for (final BandwidthTransactionAnalysisListener listener : listeners)
			listener.candidateDiscovered(txn);
	}

	@Override
	public void testCase(final HTTPTestCase testcase, final int number)
	{}

	@Override
	public void testCaseCompleted(final HTTPTestCase testcase)
	{}

	@Override
	public void webPage(final WebPage page, final int number)
	{}

	@Override
	public void webPageCompleted(final WebPage page)
	{}

	@Override
	public void transaction(final HttpTransaction txn, final int number)
	{
		// During enumeration this runs on the enumerating thread, not through asyncExec.
		considerCandidate(txn);
	}

	/**
	 * Returns the best transaction, according to the rules.  May return null.
	 */
	public synchronized HttpTransaction getBestCandidate()
	{
		return _best_candidate;
	}

	/**
	 * The best transaction found so far
	 */
	private HttpTransaction _best_candidate;
	/**
	 * -1 when there is no candidate; otherwise the number of rules the best candidate passed.
	 */
	private int _candidate_rules_passed;
	private RecordedBandwidthEstimator _bandwidth_estimator;

	private BandwidthTransactionAnalysisListener[] _listeners = NO_LISTENERS;
	private static final BandwidthTransactionAnalysisListener[] NO_LISTENERS = new BandwidthTransactionAnalysisListener[0];

	private final List<ToggleRule> _rules;
	private final Display _display;
	private final Collection<HTTPTestCase> _testcases;
	private final TransactionFilter _mandatory_filter;
}
