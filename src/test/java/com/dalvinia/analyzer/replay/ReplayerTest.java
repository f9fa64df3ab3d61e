package com.dalvinia.analyzer.replay;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.webperfcenter.trainer.model.HTTPTestCase;

import org.junit.jupiter.api.Test;

class ReplayerTest
{
	@Test
	void aReplayThatCannotStartItsUserStaysStopped()
	{
		Replayer replayer = Replayer.createTestReplayer();
		final List<String> events = new ArrayList<String>();
		replayer.addReplayerListener(new BaseReplayListener()
		{
			@Override
			public void aboutToStartReplay()
			{
				events.add("about to start");
			}

			@Override
			public void replayStarted()
			{
				events.add("started");
			}
		});
		HTTPTestCase testcase = new HTTPTestCase("Login");
		replayer.setTestcase(null, testcase);

		UnsupportedOperationException missing = assertThrows(UnsupportedOperationException.class, replayer::play);

		assertTrue(missing.getMessage().contains("playback engine"));
		assertTrue(events.isEmpty());
		assertTrue(replayer.isStopped());
		assertSame(testcase, replayer.getReplayTestcase());
		assertSame(testcase, replayer.getTestcase());
		assertNull(replayer.getVirtualUser());
	}

	@Test
	void nothingIsReplayedWithoutATestcaseAndAStoppedReplayIgnoresPauseAndStop()
	{
		Replayer replayer = Replayer.createTestReplayer();
		final List<String> events = new ArrayList<String>();
		replayer.addReplayerListener(new BaseReplayListener()
		{
			@Override
			public void replayPaused()
			{
				events.add("paused");
			}

			@Override
			public void replayStopped()
			{
				events.add("stopped");
			}
		});

		assertThrows(IllegalStateException.class, replayer::play);
		replayer.pause();
		replayer.requestStop();

		assertTrue(events.isEmpty());
		assertTrue(replayer.isStopped());
	}
}
