/*
 * Checks that a TestcaseProgressPanel stops listening to a result's metrics when its shell is
 * disposed. A LoadtestResult is built for a profile with one entry. That entry's metric set is
 * replaced by an anonymous MetricSet that records listeners in a set instead of notifying them.
 * The panel is shown the result and must register itself. Disposing the shell must then empty the
 * set.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TestcaseProgressPanelTest
{
	@Test
	void closingTheViewAroundARunningTestStopsListeningToItsMetrics()
	{
		LoadProfile profile = new LoadProfile("Peak");
		profile.add(new LoadProfileEntry(new HTTPTestCase("Shop")));
		LoadtestResult result = new LoadtestResult(profile, null, new MetricCollectionConfiguration());
		// The set id of the only profile entry, so the recording set replaces the very set the
		// panel looks up.
		int set_id = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0).getSetId();
		final Set<MetricSetListener> listeners = new HashSet<MetricSetListener>();
		result.getMetricSetMap().restoreSets(Collections.singleton(new MetricSet(set_id)
		{
			// Adding and removing only update the shared set, which lets the test see exactly
			// which listeners are attached.
			@Override public void addMetricSetListener(MetricSetListener listener)
			{
				listeners.add(listener);
			}

			@Override public void removeMetricSetListener(MetricSetListener listener)
			{
				listeners.remove(listener);
			}
		}));

		Shell shell = new Shell(Display.getDefault());
		TestcaseProgressPanel panel = new TestcaseProgressPanel(shell);
		panel.showSelection(new ResultsSelection(result, null, "test"));
		// Showing the selection must attach the panel itself, exactly once and as the only
		// listener.
		assertEquals(Collections.singleton(panel), listeners);

		// The view's composite goes first; SWT releases the panel without calling its dispose().
		shell.dispose();
		// Removal has to happen through the disposal of the panel's widget, since an overridden
		// dispose() is never reached here.
		assertTrue(listeners.isEmpty());
	}
}
