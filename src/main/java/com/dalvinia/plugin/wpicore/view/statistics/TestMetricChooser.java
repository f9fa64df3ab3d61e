package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * TestMetricChooser displays all metric definitions available in a test
 * result: test summary, servers, engines, and profile entries (including
 * page steps and transactions).<br>
 * The user must first select the top-level item (test summary, server, entry, etc)
 * before the list of available metrics are displayed.
 */
public class TestMetricChooser extends Composite
		implements TestItemChooserListener
{

	/**
	 * Instantiates a new test metric chooser.
	 * 
	 * @param parent the parent
	 * @param for_chart_engine true to filter the metrics for use in charts
	 */
	public TestMetricChooser(Composite parent, boolean for_chart_engine)
	{
		super(parent, SWT.NONE);
		setLayout(new FillLayout());

		// A vertical chooser uses a two-column grid. The label and metric chooser below are added
		// into it as a fourth label/control row.
		_item_chooser = new TestItemChooser(this, SWT.VERTICAL);
		_item_chooser.addTestStatsChooserListener(this);
		
		// Must be created before the metric chooser so it takes the left column of the grid.
		Label label = new Label(_item_chooser, SWT.NONE);
		label.setText(TextFactory.getText("Metric:"));
		_metric_chooser = new MetricChooser(_item_chooser, null, for_chart_engine);
		_metric_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
	}

	/**
	 * Sets the available statistics for this test.
	 * 
	 * @param stats
	 *            the test statistics
	 */
	public void setTestStats(LoadtestResult stats)
	{
		_results = stats;
		_item_chooser.setTestStats(stats);
		// The item chooser selects item 0 without notifying anyone, so the summary metrics are
		// loaded here explicitly.
		summarySelected();
	}

	/**
	 * Set current selection. If the selected metric set is not of a known
	 * type, the selection is left unchanged.
	 * 
	 * @param selection
	 */
	public void setSelection(MetricSelection selection)
	{
		// Requires setTestStats to have been called first. If no definition matches, none of the
		// branches run.
		MetricSetDefinition set_def = _results.getDefinition().findDefinition(selection._set_id);
		if (set_def instanceof TestSummaryMetricDefinition)
		{
			_item_chooser.selectTest();
			// Called explicitly as well: the summary, server and engine paths already notify
			// through selectMain, so the source is set twice there.
			summarySelected();
			// The two-argument setSource comes last, so the requested metric is what remains
			// selected.
			_metric_chooser.setSource(set_def, set_def.getDefinition(selection._metric_index));
		}
		else if (set_def instanceof ServerMetricDefinition)
		{
			ServerMetricDefinition server_def = (ServerMetricDefinition) set_def;
			_item_chooser.selectServer(server_def);
			serverSelected(server_def);
			_metric_chooser.setSource(set_def, set_def.getDefinition(selection._metric_index));
		}
		else if (set_def instanceof EngineMetricSetDefinition)
		{
			EngineMetricSetDefinition engine_def = (EngineMetricSetDefinition) set_def;
			_item_chooser.selectEngine(engine_def);
			engineSelected(engine_def);
			_metric_chooser.setSource(set_def, set_def.getDefinition(selection._metric_index));
		}
		else if (set_def instanceof ProfileEntryMetricSetDefinition)
		{
			ProfileEntryMetricSetDefinition entry_def = (ProfileEntryMetricSetDefinition) set_def;
			// selectEntry, selectPage and selectURL do not notify listeners, so the matching
			// handler is called directly afterwards.
			_item_chooser.selectEntry(entry_def);
			profileEntrySelected(entry_def);
			_metric_chooser.setSource(set_def, set_def.getDefinition(selection._metric_index));
		}
		else if (set_def instanceof PageMetricSetDefinition)
		{
			PageMetricSetDefinition page_def = (PageMetricSetDefinition) set_def;
			_item_chooser.selectPage(page_def);
			pageSelected(page_def);
			_metric_chooser.setSource(set_def, set_def.getDefinition(selection._metric_index));
		}
		else if (set_def instanceof TransactionMetricSetDefinition)
		{
			TransactionMetricSetDefinition txn_def = (TransactionMetricSetDefinition) set_def;
			_item_chooser.selectURL(txn_def);
			transactionSelected(txn_def);
			_metric_chooser.setSource(set_def, set_def.getDefinition(selection._metric_index));
		}
	}
	
	/**
	 * Gets the selection made by a user
	 * @return A selection object
	 */
	public MetricSelection getSelection()
	{
		// The set id comes from the item chooser and the metric index from the metric chooser; the
		// two are combined here.
		return new MetricSelection(_item_chooser.getSelectedSetId(), _metric_chooser.getSelectedMetricIndex());
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.view.statistics.TestItemChooserListener#summarySelected()
	 */
	@Override
	public void summarySelected()
	{
		TestSummaryMetricDefinition definition = _results.getDefinition().getTestSummaryDefinition();
		_metric_chooser.setSource(definition);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.view.statistics.TestItemChooserListener#engineSelected(engine)
	 */
	@Override
	public void engineSelected(EngineMetricSetDefinition engine_def)
	{
		setMetrics(engine_def);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.view.statistics.TestItemChooserListener#serverSelected(server_def)
	 */
	@Override
	public void serverSelected(ServerMetricDefinition server_def)
	{
		setMetrics(server_def);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.view.statistics.TestItemChooserListener#profileEntrySelected(entry)
	 */
	@Override
	public void profileEntrySelected(ProfileEntryMetricSetDefinition entry_def)
	{
		setMetrics(entry_def);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.view.statistics.TestItemChooserListener#pageSelected(page)
	 */
	@Override
	public void pageSelected(PageStepMetricSetDefinition page_def)
	{
		setMetrics(page_def);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.view.statistics.TestItemChooserListener#transactionSelected(transaction)
	 */
	@Override
	public void transactionSelected(TransactionMetricSetDefinition txn_def)
	{
		setMetrics(txn_def);
	}

	private void setMetrics(MetricSetDefinition a_set)
	{
		_metric_chooser.setSource(a_set);

	}

	private LoadtestResult _results;
	private TestItemChooser _item_chooser;
	private MetricChooser _metric_chooser;

}
