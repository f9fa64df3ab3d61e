/*
 * Rates an engine's contact with the controller during a test, with the constants ordered from
 * best to worst. analyzeConnectivity rates each engine of a result, getWorstConnectivityIn takes
 * the worst of those ratings, and each constant's key selects its texts.
 */
package com.webperfcenter.trainer.controller.engines;

import java.util.List;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.webperfcenter.util.TextFactory;

/**
 * How well the controller stayed in contact with an engine during a test, worst last.
 */
public enum EngineConnectivity {
	/**
	 * The declaration order is the severity: getWorstConnectivityIn compares ordinals, so a new
	 * level must be placed by its severity.
	 */
	NORMAL("normal"), INTERMITTENT_ERRORS("intermittent"), NO_DATA("no_data");

	EngineConnectivity(String key) {
		_key = key;
	}

	/**
	 * The connectivity of each engine of the result, in the order of its engine list: an engine whose
	 * metric set holds no sample never reported.
	 */
	public static EngineConnectivity[] analyzeConnectivity(LoadtestResult result) {
		List<EngineMetricSetDefinition> engines = result.getDefinition().getEngineDefinition().getEngineList();
		EngineConnectivity[] statuses = new EngineConnectivity[engines.size()];
		for (int i = 0; i < statuses.length; i++) {
			IMetricSet set = result.getMetricSetMap().getSet(engines.get(i).getSetId());
			// An engine without a set, or whose set holds no sample, rates NO_DATA; any other
			// engine rates NORMAL.
			statuses[i] = set == null || set.getLastSample() == null ? NO_DATA : NORMAL;
		}
		return statuses;
	}

	/** The worst connectivity of any engine of the result; NORMAL when it has no engine. */
	public static EngineConnectivity getWorstConnectivityIn(LoadtestResult result) {
		// Starting from NORMAL means an empty result rates NORMAL; with the ratings NORMAL and
		// NO_DATA the loop ends at NO_DATA.
		EngineConnectivity worst = NORMAL;
		for (EngineConnectivity status : analyzeConnectivity(result))
			if (status.compareTo(worst) > 0)
				worst = status;
		return worst;
	}

	public String getWarningMessage() {
		// For NO_DATA the text key is EngineConnectivity.no_data.message.
		return TextFactory.getText("EngineConnectivity." + _key + ".message");
	}

	public String getWarningDescription() {
		return TextFactory.getText("EngineConnectivity." + _key + ".description");
	}

	@Override
	public String toString() {
		return TextFactory.getText("EngineConnectivity." + _key);
	}

	private final String _key;
}
