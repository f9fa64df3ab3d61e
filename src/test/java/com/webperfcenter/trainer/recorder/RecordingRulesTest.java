/*
 * Checks that a recording which saw no traffic is reported as failed. It starts recording on free
 * ports into a new repository, stops at once with StopAction, and then reads the recorder's health
 * info and the testcase captured before the stop.
 */
package com.webperfcenter.trainer.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;

class RecordingRulesTest
{
	@AfterEach
	void stop()
	{
		StopAction.stopRecording();
		// Manual ports stay on in SystemProperties, a singleton, until reset here; stopping again
		// covers a test that failed before its own stop.
		SystemProperties.getInstance().setManualConfigurePorts(false);
	}

	/** The progress dialog shows the recording as failed (the browser never went through the proxy). */
	@Test
	void aRecordingThatRecordedNothingIsReportedAsFailed(@TempDir Path dir)
	{
		SystemProperties.getInstance().setManualConfigurePorts(true);
		SystemProperties.getInstance().setPort(0);
		SystemProperties.getInstance().setSecurePort(0);
		WptRepository repository = new WptRepository(new File(dir.toFile(), "Recordings.wpt"));
		new RecordCommand("New Recording 1", repository, null).execute();
		HTTPTestCase testcase = Recorder.getInstance().getCurrentTestcase();
		StopAction.stopRecording();

		assertFalse(Recorder.getInstance().getRecordingHealthInfo().recordingWasHealthy());
		assertEquals(0, testcase.getNumberPages());
	}
}
