/*
 * Threshold filter base: select gets a metric for the transaction from the subclass and lets the
 * subclass compare it with _scalar. ScalarRule keeps _scalar equal to its spinner value.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

abstract class ScaledViewerFilter implements TransactionFilter {
	/**
	 * @see com.dalvinia.plugin.wpicore.wizards.bandwidthtest.TransactionFilter#select(com.dalvinia.net.http.HttpTransaction)
	 */
	@Override
    public boolean select(HttpTransaction txn) {
		return compareToScalar(getMetric(txn));
	}
	
	public abstract int getMetric(HttpTransaction txn);

    public abstract boolean compareToScalar(int metric);

    int _scalar;
}
