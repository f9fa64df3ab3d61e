package com.dalvinia.analyzer.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.webperfcenter.trainer.model.HTTPTestCase;

import org.junit.jupiter.api.Test;

class MultipleReplayControllerTest
{
	@Test
	void aRunWithoutTheEngineEndsAtTheFirstTestcaseWithTheReason()
	{
		TestcaseGroup group = new TestcaseGroup();
		group.addTestcase(null, new HTTPTestCase("first"));
		group.addTestcase(null, new HTTPTestCase("second"));
		MultipleReplayController controller = new MultipleReplayController(group);
		final List<String> events = new ArrayList<String>();
		final List<Exception> reasons = new ArrayList<Exception>();
		controller.addMultipleReplayListener(new MultipleReplayListener()
		{
			public void multipleReplayStarted(int items_total)
			{
				events.add("started " + items_total);
			}

			public void multipleReplayProgressStart(String testcase_name)
			{
				events.add("replaying " + testcase_name);
			}

			public void multipleReplayProgressFinish(int items_completed, int items_total, int failures)
			{
				events.add("finished one");
			}

			public void multipleReplayFinished(int items_completed, boolean aborted, Exception exception)
			{
				events.add("ended " + items_completed + " " + aborted);
				reasons.add(exception);
			}
		});

		controller.runAll();

		assertEquals(List.of("started 2", "replaying first", "ended 0 true"), events);
		assertTrue(reasons.get(0) instanceof UnsupportedOperationException);
	}
}
