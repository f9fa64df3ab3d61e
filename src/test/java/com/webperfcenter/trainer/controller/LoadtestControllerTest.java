package com.webperfcenter.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadtestControllerTest
{
	@TempDir
	Path _dir;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		System.clearProperty("wpicore.workspace");
	}

	/** A plan that holds the given number of users for a minute. */
	private static LoadProfile profileWithUsers(long users)
	{
		LoadProfile profile = new LoadProfile("Checkout");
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

			@Override
			public Object clone()
			{
				return this;
			}
		});
		return profile;
	}

	@Test
	void aTestThatCannotRunItsUsersReportsTheErrorAndStops()
	{
		LoadtestController controller = new LoadtestController();
		LoadtestResult result = new LoadtestResult(profileWithUsers(5), null, null);
		final List<String> events = new ArrayList<String>();
		controller.addListener(new iProcessListener()
		{
			public void update(ProcessEvent event)
			{
				events.add(event.getType() + "/" + event.getPercentFinished() + (event.getType() == 3 ? "/" + event.getMessage() : ""));
			}
		});
		final List<String> lifecycle = new ArrayList<String>();
		LoadtestController.LoadTestLifecycleListener lifecycle_listener = new LoadtestController.LoadTestLifecycleListener()
		{
			public void testStarting(LoadtestController c)
			{
				lifecycle.add("starting " + c.getStatus());
			}

			public void testStopping(LoadtestController c)
			{
				lifecycle.add("stopping " + c.getStatus());
			}
		};
		LoadtestController.addLifecycleListener(lifecycle_listener);
		try
		{
			controller.setLoadtest(result, null);
			controller.start(1000);
		}
		finally
		{
			LoadtestController.removeLifecycleListener(lifecycle_listener);
		}

		assertEquals(3, events.size());
		assertEquals("0/0", events.get(0));
		assertTrue(events.get(1).startsWith("3/0/") && events.get(1).contains("load engine"));
		assertEquals("2/100", events.get(2));
		assertEquals(List.of("starting 1", "stopping 3"), lifecycle);
		assertEquals(LoadtestController.STATUS_IDLE, controller.getStatus());
		assertFalse(controller.isActive());
		assertSame(result, controller.getTestResult());
		assertEquals(1000, controller.getStartTime());
	}

	@Test
	void moreUsersThanTheLicenceAllowsAreRefusedBeforeAnythingStarts()
	{
		LoadtestController controller = new LoadtestController();
		final List<ProcessEvent> events = new ArrayList<ProcessEvent>();
		controller.addListener(new iProcessListener()
		{
			public void update(ProcessEvent event)
			{
				events.add(event);
			}
		});
		controller.setLoadtest(new LoadtestResult(profileWithUsers(100000), null, null), null);

		assertThrows(IllegalStateException.class, () -> controller.start(0));
		assertTrue(events.isEmpty());
		assertEquals(LoadtestController.STATUS_IDLE, controller.getStatus());
	}

	@Test
	void aTestIsStartedOnlyOnceSet()
	{
		LoadtestController controller = new LoadtestController();

		assertThrows(IllegalStateException.class, () -> controller.start(0));
		controller.halt();
		assertEquals(LoadtestController.STATUS_IDLE, controller.getStatus());
	}
}
