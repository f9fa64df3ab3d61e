package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

/**
 * The listener interface for receiving item selection events from a
 * TestItemChooser. The object implementing this interface is registered with
 * the chooser using its <code>addTestStatsChooserListener</code> method. When
 * an item is selected, that object's appropriate method is invoked.
 */
public interface TestItemChooserListener
{

	/**
	 * Summary item was selected
	 */
	public void summarySelected();

	/**
	 * Profile entry
	 * @param entry The selected entry
	 */
	public void profileEntrySelected(ProfileEntryMetricSetDefinition entry);

	/**
	 * A page in a selected profile entry
	 * @param page The selected page
	 */
	public void pageSelected(PageStepMetricSetDefinition page);

	/**
	 * A transaction in a page was selected
	 * @param transaction The selected transaction
	 */
	public void transactionSelected(TransactionMetricSetDefinition transaction);

	/**
	 * A server item was selected
	 * @param server The selected server
	 */
	public void serverSelected(ServerMetricDefinition server);

	/**
	 * An engine was selected
	 * @param engine The selected engin
	 */
	public void engineSelected(EngineMetricSetDefinition engine);
}
