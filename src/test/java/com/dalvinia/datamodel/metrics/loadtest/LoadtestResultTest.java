/*
 * Tests LoadtestResult in three ways: its samples and creation time surviving Java serialization,
 * the user levels the analysis facade derives from the TOTAL_USERS series, and the naming and
 * metric-set layout of runs of one profile. resultWithUsers builds a result with one test-summary
 * sample per user count, ten seconds apart, and the first two tests share it. The third test
 * builds a real profile with a two-page testcase inside a temporary workspace.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadtestResultTest
{
	/**
	 * Sample i gets ELAPSED_TIME 10000 * i ms and TOTAL_USERS users[i]. Metric positions come from
	 * findDefinitionIndex, so the helper does not depend on where they sit in the summary
	 * definition.
	 */
	private static LoadtestResult resultWithUsers(int... users)
	{
		// A null repository and an empty MetricCollectionConfiguration still give a summary set in
		// the set map, which the loop below fills.
		LoadtestResult result = new LoadtestResult(new LoadProfile("Peak"), null, new MetricCollectionConfiguration());
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
		IMetricSet set = result.getMetricSetMap().getSet(summary.getSetId());
		for (int i = 0; i < users.length; i++)
		{
			Sample sample = new Sample(summary.getNumberDefinitions());
			sample.setMetric(summary.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 10000L * i);
			sample.setMetric(summary.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), users[i]);
			set.addSample(sample);
		}
		return result;
	}

	@Test
	void resultKeepsItsSamplesAndCreationTimeThroughSerialization() throws Exception
	{
		LoadtestResult result = resultWithUsers(5, 10, 10);
		long created = result.getMetadata().getCreationTimestamp();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(result);
		}
		// The pause lets the clock move past the creation time, so an equal timestamp after
		// reading back shows the value was stored, not taken anew.
		Thread.sleep(5);
		LoadtestResult back = (LoadtestResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(created, back.getMetadata().getCreationTimestamp());
		assertEquals(3, back.getNumberSamples());
		// Max users is the highest TOTAL_USERS value: 10 from 5, 10, 10.
		assertEquals(10, back.getMaxUsers());
		int elapsed = back.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		// assertSame shows the deserialized summary definition still refers to the predefined
		// ELAPSED_TIME constant itself, not a copy.
		assertSame(PredefinedMetricDefinition.ELAPSED_TIME, back.getDefinition().getTestSummaryDefinition().getDefinition(elapsed));
	}

	@Test
	void userLevelsFollowTheUserCountAndStopAtRampdown()
	{
		// Users 5, 5, 10, 10, 4 at 0, 10000, 20000, 30000 and 40000 ms.
		LoadtestResult result = resultWithUsers(5, 5, 10, 10, 4);
		result.getAnalysisSettings().setIgnoreRampdownInUserAnalysisEnabled(true);
		List<UserLevel> levels = new LoadtestAnalysisFacade(result).getAnalysisUserLevels();
		// With rampdown ignored, the final drop to 4 is left out, leaving two levels. The second
		// is the 10-user stretch from the sample at 20000 to the one at 30000.
		assertEquals(2, levels.size());
		assertEquals(10, levels.get(1).getUsers());
		assertEquals(20000L, levels.get(1).getStart());
		assertEquals(30000L, levels.get(1).getEnd());

		result.getAnalysisSettings().setIgnoreRampdownInUserAnalysisEnabled(false);
		// Counting the rampdown adds the final 4-user level, giving three.
		assertEquals(3, new LoadtestAnalysisFacade(result).getAnalysisUserLevels().size());
	}

	@Test
	void eachRunOfAProfileIsNamedApartWithSetsForItsEntriesPagesAndTransactions(@TempDir Path dir) throws Exception
	{
		System.setProperty("wpicore.workspace", dir.toString());
		try
		{
			HTTPTestCase testcase = new HTTPTestCase("Shop");
			for (String path : new String[] { "/home", "/cart" })
				testcase.add(new WebPage(new HttpTransaction(HttpAssembler.parseRequest(("GET " + path + " HTTP/1.1\r\nHost: shop.test\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)), null, false)));
			LoadProfile profile = new LoadProfile("Checkout");
			profile.add(new LoadProfileEntry(testcase));
			WptRepository repository = new WptRepository();
			LoadtestResult first = new LoadtestResult(profile, repository, profile.getMetricCollectionConfig());
			// The first result goes into the repository before the second is made, so the second
			// is built against a repository that already holds a result named Checkout.
			repository.addLoadtestResult(first);
			LoadtestResult second = new LoadtestResult(profile, repository, profile.getMetricCollectionConfig());

			assertEquals("Checkout", first.getName());
			assertTrue(!second.getName().equals(first.getName()));
			// The profile has one entry, so get(0) is its definition; it holds one page-step
			// definition per page, /home and /cart.
			ProfileEntryMetricSetDefinition entry = second.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
			assertEquals(2, entry.getPageStepMetricDefinitions().size());
			PageMetricSetDefinition cart = (PageMetricSetDefinition) entry.getPageStepMetricDefinitions().get(1);
			// Each page holds one transaction, so /cart has one transaction definition, and the
			// next assertion shows its set exists in the second result's set map.
			assertEquals(1, cart.getTransactionDefinitions().size());
			assertTrue(second.getMetricSetMap().getSet(cart.getTransactionDefinitions().get(0).getSetId()) != null);
		}
		finally
		{
			System.clearProperty("wpicore.workspace");
		}
	}
}
