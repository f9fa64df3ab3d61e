/*
 * Builds and searches the tree of metric set definitions for one result. The constructor creates
 * the summary, engine and server sets. addProfileEntries then hangs entry, page and transaction
 * sets under the summary, and addEngine adds engine sets. Every set takes its id from
 * getNextSetID, so ids run 1, 2, 3 and onward in creation order and never repeat within one
 * definition. findDefinition and findDefinitionParent search the three top sets in the order
 * summary, engines, servers.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.TextFactory;

import java.io.Serializable;

/**
 * The metric set definitions of a load test result: the test summary (with profile entries, pages
 * and transactions below it), the engines and the monitored servers. Set ids are unique in a result.
 */
public class LoadtestResultDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LoadtestResultDefinition()
	{
		// The counter's initializer runs before this body, so the summary takes id 1, engines 2
		// and servers 3.
		_summary = new TestSummaryMetricDefinition(getNextSetID(), TextFactory.getText("LoadtestResultDefinition.summary"));
		for (PredefinedMetricDefinition metric : PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS)
			_summary.addDefinition(metric);
		// ERROR_LIST is added after the default summary metrics, so it follows them in the
		// summary's metric list.
		_summary.addDefinition(PredefinedMetricDefinition.ERROR_LIST);
		_engines = new EnginesMetricSetDefinition(getNextSetID(), TextFactory.getText("LoadtestResultDefinition.engines"));
		_servers = new ServersMetricSetDefinition(getNextSetID(), TextFactory.getText("LoadtestResultDefinition.servers"));
	}

	/**
	 * Adds the set definitions of the profile's entries, of the pages of their HTTP testcases and of
	 * those pages' transactions (with all transaction metrics, or those the report shows).
	 */
	public void addProfileEntries(LoadProfile profile, MetricCollectionConfiguration config)
	{
		// A null config counts as all switches off, so only the report's transaction metrics are
		// used.
		boolean all_txn_metrics = config != null && config.isAllTransactionMetricsEnabled();
		for (LoadProfileEntry entry : profile.getEntries())
		{
			// Ids are handed out depth first: after the three top sets, an entry with one page of
			// two transactions gets entry 4, page 5 and transactions 6 and 7.
			ProfileEntryMetricSetDefinition entry_def = new ProfileEntryMetricSetDefinition(getNextSetID(), entry.getName(), entry);
			addMetrics(entry_def, PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
			_summary.getProfileEntryDefinitions().add(entry_def);
			HTTPTestCase testcase = entry.getTestcase();
			// An entry with no HTTP testcase still gets an entry set, just without pages or
			// transactions.
			if (testcase == null)
				continue;
			for (WebPage page : testcase.getWebPages())
			{
				PageMetricSetDefinition page_def = new PageMetricSetDefinition(getNextSetID(), page.getTitle());
				addMetrics(page_def, PAGE_METRICS);
				entry_def.getPageStepMetricDefinitions().add(page_def);
				for (HttpTransaction txn : page.getTransactions(true))
				{
					TransactionMetricSetDefinition txn_def = new TransactionMetricSetDefinition(getNextSetID(), txn.getTitle(), txn);
					// In the reduced form ELAPSED_TIME is added ahead of REPORT_TXN_METRICS; with
					// all transaction metrics enabled, only DEFAULT_TXN_METRICS is added.
					if (!all_txn_metrics)
						txn_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
					addMetrics(txn_def, all_txn_metrics ? PredefinedMetricDefinition.DEFAULT_TXN_METRICS : PredefinedMetricDefinition.REPORT_TXN_METRICS);
					page_def.getTransactionDefinitions().add(txn_def);
				}
			}
		}
	}

	/**
	 * Adds the set definition of an engine taking part in the test.
	 */
	public EngineMetricSetDefinition addEngine(String name)
	{
		// Engines added after the profile entries take ids that follow the entries' ids.
		EngineMetricSetDefinition engine_def = new EngineMetricSetDefinition(getNextSetID(), name);
		addMetrics(engine_def, PredefinedMetricDefinition.BASE_ENGINE_METRICS);
		_engines.getEngineList().add(engine_def);
		return engine_def;
	}

	private static void addMetrics(MetricSetDefinition definition, PredefinedMetricDefinition[] metrics)
	{
		for (PredefinedMetricDefinition metric : metrics)
			definition.addDefinition(metric);
	}

	/**
	 * Page sets always get this fixed list, whatever the collection configuration says.
	 */
	private static final PredefinedMetricDefinition[] PAGE_METRICS = { PredefinedMetricDefinition.ELAPSED_TIME,
		PredefinedMetricDefinition.PAGES_COMPLETED, PredefinedMetricDefinition.PAGES_PER_SEC, PredefinedMetricDefinition.TOTAL_PAGES_FAILED,
		PredefinedMetricDefinition.MIN_PAGE_DUR, PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.MAX_PAGE_DUR };

	public TestSummaryMetricDefinition getTestSummaryDefinition()
	{
		return _summary;
	}

	public EnginesMetricSetDefinition getEngineDefinition()
	{
		return _engines;
	}

	public ServersMetricSetDefinition getServerDefinition()
	{
		return _servers;
	}

	/**
	 * Hands out a set id not used yet in this result.
	 */
	public synchronized int getNextSetID()
	{
		// The method is synchronized so concurrent callers never receive the same id.
		return _next_set_id++;
	}

	/**
	 * The set definition with the id, wherever it is, or null.
	 */
	public MetricSetDefinition findDefinition(int set_id)
	{
		// Ids are unique within the result, so at most one branch can match; the order only
		// decides which branch is searched first.
		MetricSetDefinition found = _summary.findDefinition(set_id);
		if (found == null)
			found = _engines.findDefinition(set_id);
		if (found == null)
			found = _servers.findDefinition(set_id);
		return found;
	}

	/**
	 * The set definition directly above the given one (the profile entry of a page, the page of a
	 * transaction), or null.
	 */
	public MetricSetDefinition findDefinitionParent(MetricSetDefinition definition)
	{
		// Asks each top set for the parent of the given set; the first non-null answer wins.
		for (MetricSetDefinition top : new MetricSetDefinition[] { _summary, _engines, _servers })
		{
			MetricSetDefinition parent = top.findParentOf(definition);
			if (parent != null)
				return parent;
		}
		return null;
	}

	private int _next_set_id = 1;
	private final TestSummaryMetricDefinition _summary;
	private final EnginesMetricSetDefinition _engines;
	private final ServersMetricSetDefinition _servers;
}
