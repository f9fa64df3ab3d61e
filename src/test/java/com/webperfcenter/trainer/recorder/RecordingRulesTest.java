package com.webperfcenter.trainer.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.StatusLine;

import org.junit.jupiter.api.Test;

class RecordingRulesTest
{
	@Test
	void aRecordingIsHealthyOnlyWithTrafficAndNoTlsFailure()
	{
		RecordingHealth health = new RecordingHealth();
		assertFalse(health.recordingWasHealthy());

		health.getHealthFlags().add(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED);
		assertTrue(health.recordingWasHealthy());

		health.getHealthFlags().add(RecordingHealth.Flags.SNI_FAILURE_DETECTED);
		assertFalse(health.recordingWasHealthy());
	}

	@Test
	void responsesAreSortedByTheClassOfTheirStatus()
	{
		assertEquals(300, HttpTypeClassifier.getResponseType(new HttpResponse(new StatusLine(302, "Found"), null, null)));
		assertEquals(500, HttpTypeClassifier.getResponseType(new HttpResponse(new StatusLine(503, "Unavailable"), null, null)));
		assertEquals(0, HttpTypeClassifier.getResponseType(null));
	}
}
