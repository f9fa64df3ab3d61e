/*
 * Transaction filter that keeps a transaction only when its response status code is not 0;
 * transactions whose status code is 0 are dropped.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

class NetworkFailureFilter implements TransactionFilter {
	/**
	 * @see com.dalvinia.plugin.wpicore.wizards.bandwidthtest.TransactionFilter#select(com.dalvinia.net.http.HttpTransaction)
	 */
	@Override
    public boolean select(HttpTransaction txn) {
        return txn.getResponse().getStatusLine().getStatusCode() != 0;
	}
}
