package com.webperfcenter.trainer.controller;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.util.Duration;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.RunToCompletionConfiguration;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;

/** The testcases, profiles and readings that the load-test tests share. */
public final class LoadTests
{
	/**
	 * Only static helpers; the private constructor keeps instances from being made.
	 */
	private LoadTests()
	{
	}

	/** An HTTP testcase of a server on this machine's port: a page for each argument, its paths apart by spaces. */
	public static HTTPTestCase testcase(int port, String... pages) throws Exception
	{
		HTTPTestCase testcase = new HTTPTestCase("Shop");
		// Each argument becomes one page: its first path's transaction starts the WebPage and the
		// rest are added to it. For example, testcase(8080, "/a /b.css", "/c") gives two pages,
		// the first holding two transactions.
		for (String paths : pages)
		{
			WebPage page = null;
			for (String path : paths.split(" "))
			{
				// Request and response are parsed from raw HTTP/1.1 text, with the Host header
				// carrying the port, and every transaction gets the same 200 response of
				// Content-Length 2 with body "ok".
				HttpTransaction txn = new HttpTransaction(
					HttpAssembler.parseRequest(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)),
					HttpAssembler.parseResponse("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1)), false);
				if (page == null)
					testcase.add(page = new WebPage(txn));
				else
					page.add(new CompositeWrapper(txn));
			}
		}
		return testcase;
	}

	/** A profile of the testcase with the users, each running it the times given (0: until the test ends). */
	public static LoadProfile profile(HTTPTestCase testcase, long users, int repeats)
	{
		LoadProfile profile = profileWithUsers(users);
		LoadProfileEntry entry = new LoadProfileEntry(testcase);
		entry.setMaximumRepeats(repeats);
		entry.setThinkTimeGenerator(null);
		profile.add(entry);
		profile.setSamplePeriod(new Duration(500, Duration.Unit.MILLISECONDS));
		// With a repeat limit the test runs until the users finish, for example profile(tc, 2, 3)
		// gives 2 users times 3 runs, or 6 runs in all. With 0 the profile's own duration setting
		// is left as it is.
		if (repeats > 0)
			profile.setTestDurationConfiguration(new RunToCompletionConfiguration());
		return profile;
	}

	/** A plan that holds the given number of users for a minute. */
	public static LoadProfile profileWithUsers(long users)
	{
		LoadProfile profile = new LoadProfile("Checkout");
		// The plan is one step named hold, starting at 0 and lasting 60000 ms with the given
		// users; the starting-user hint matches it and no total duration is hinted.
		profile.setTestPlan(new ISteppedTestPlanFactory()
		{
			public List<IHumanReadableTestPlanStep> createTestPlan()
			{
				return List.of(new ISteppedTestPlanFactory.Step("hold", 0, 60000, users));
			}

			public long getStartingUsersHint()
			{
				return users;
			}

			public Duration getTotalDurationHint()
			{
				return null;
			}

			// clone returns this same instance, whose only state is the captured user count.
			@Override
			public Object clone()
			{
				return this;
			}
		});
		return profile;
	}

	/**
	 * Polls every 50 ms until the condition holds or millis have passed, and returns either way,
	 * so callers must assert the condition themselves.
	 */
	public static void await(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
	}

	/** The sum of a metric over the samples of a set. */
	public static long sum(LoadtestResult result, MetricSetDefinition definition, PredefinedMetricDefinition metric)
	{
		long sum = 0;
		// Position of the metric within the set's definition, used to pick it out of each sample.
		int index = definition.findDefinitionIndex(metric);
		for (ISample sample : result.getMetricSetMap().getSet(definition.getSetId()).getSampleList())
			if (sample.getMetric(index) instanceof Number)
				sum += ((Number) sample.getMetric(index)).longValue();
		return sum;
	}

	/** The metric's value in the set's last sample, -1 where there is none. */
	public static long last(LoadtestResult result, MetricSetDefinition definition, PredefinedMetricDefinition metric)
	{
		ISample sample = result.getMetricSetMap().getSet(definition.getSetId()).getLastSample();
		// Gives -1 only when the set has no last sample.
		return sample == null ? -1 : ((Number) sample.getMetric(definition.findDefinitionIndex(metric))).longValue();
	}
}
