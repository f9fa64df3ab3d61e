/*
 * Metric set for one HTTP transaction of a page. It keeps the transaction so that
 * LoadtestResult.findTransaction can map a set id back to it; the reference is fixed at
 * construction.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;

/**
 * The metrics of one transaction of a page.
 */
public class TransactionMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public TransactionMetricSetDefinition(int set_id, String name, HttpTransaction transaction)
	{
		super(set_id, name);
		_transaction = transaction;
	}

	public HttpTransaction getTransaction()
	{
		return _transaction;
	}

	private final HttpTransaction _transaction;
}
