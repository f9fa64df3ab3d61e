package com.webperfcenter.trainer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;

import com.webperfcenter.trainer.model.LoadProfile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPlaybackEngineTest
{
	@TempDir
	Path _dir;

	private final LocalPlaybackEngine _engine = LocalPlaybackEngine.getInstance();

	@BeforeEach
	void useTemporaryWorkspace()
	{
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore() throws Exception
	{
		System.clearProperty("wpicore.workspace");
		_engine.receiveCommand(new Object[] { "setMaximumCapacity", LocalPlaybackEngine.DEFAULT_CAPACITY });
		System.clearProperty("loadengine.test.variable");
	}

	@Test
	void theEngineAnswersTheCommandsTypedInTheCommandDialog() throws Exception
	{
		assertEquals(100, _engine.receiveCommand(new Object[] { "setMaximumCapacity", "100" }));
		assertTrue(_engine.receiveCommand(new Object[] { "runGC" }) instanceof Long);
		_engine.receiveCommand(new Object[] { "setGlobalVariable", "loadengine.test.variable", "42" });
		assertEquals("42", System.getProperty("loadengine.test.variable"));
		assertThrows(IllegalStateException.class, () -> _engine.receiveCommand(new Object[] { "resetErrorLimiter", "5", "5" }));
		assertThrows(IllegalArgumentException.class, () -> _engine.receiveCommand(new Object[] { "setMaximumCapacity", "many" }));
		assertThrows(IllegalArgumentException.class, () -> _engine.receiveCommand(new Object[] { "format" }));

		assertEquals(100, _engine.receiveCommand(new Object[] { "startTest", new LoadProfile("Empty"), new ArrayList<Object>() }));
		try
		{
			assertThrows(IllegalStateException.class, () -> _engine.receiveCommand(new Object[] { "startTest", new LoadProfile("Second"), null }));
			_engine.receiveCommand(new Object[] { "resetErrorLimiter", "5", "5" });
			assertEquals(0, ((EngineSample) _engine.receiveCommand(new Object[] { "getSample" }))._users);
		}
		finally
		{
			EngineSample last = (EngineSample) _engine.receiveCommand(new Object[] { "stopTest", Boolean.TRUE });
			assertEquals(100, last._capacity);
		}
		assertEquals(100, ((EngineSample) _engine.receiveCommand(new Object[] { "getSample" }))._capacity);
		assertThrows(IllegalStateException.class, () -> _engine.receiveCommand(new Object[] { "setUsers", 1 }));
	}
}
