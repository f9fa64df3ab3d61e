package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Represents an object which requires feedback on which transaction is currently
 * being considered as the "best" transaction for bandwidth testing.
 *
 * @see BandwidthTransactionAnalyzer#addListener(BandwidthTransactionAnalysisListener)
 */
interface BandwidthTransactionAnalysisListener {
	/**
	 * A potential candidate to be the "best" bandwidth test transaction has been found.
	 * <p>
	 * The transaction will have already occurred to be registered with the analyzer, and will fulfill
	 * these conditions:
	 * <ul>
	 * <li>All the mandatory transaction filters are met.</li>
	 * <li>Nothing else has been recommended as of now that passes more filters than will pass low-priority filters. (since filters are in priority order)</li>
	 * <li>In the event of a tie of the previous filters, this is the largest of all the transactions that passed the filters.</li>
	 * </ul>
	 *
	 * The notification will be sent in the UI thread.
	 *
	 * @param txn		The new transaction that best matches the filters.
	 */
	void candidateDiscovered(HttpTransaction txn);
}
