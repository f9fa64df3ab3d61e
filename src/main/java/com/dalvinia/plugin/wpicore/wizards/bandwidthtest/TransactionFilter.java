/*
 * A single test that accepts or rejects one HTTP transaction.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

interface TransactionFilter
{
    boolean select(HttpTransaction txn);
}
