/*
 * Page step set that owns the transaction sets of one page. getTransactionDefinitions and
 * getChildren return the same live list, which LoadtestResultDefinition fills while it builds the
 * tree.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.util.ArrayList;
import java.util.List;

/**
 * The metrics of a page step that is a page of a testcase, with its transactions below it.
 */
public class PageMetricSetDefinition extends PageStepMetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public PageMetricSetDefinition(int set_id, String name)
	{
		super(set_id, name);
	}

	public List<TransactionMetricSetDefinition> getTransactionDefinitions()
	{
		return _transactions;
	}

	protected List<TransactionMetricSetDefinition> getChildren()
	{
		return _transactions;
	}

	private final List<TransactionMetricSetDefinition> _transactions = new ArrayList<TransactionMetricSetDefinition>();
}
