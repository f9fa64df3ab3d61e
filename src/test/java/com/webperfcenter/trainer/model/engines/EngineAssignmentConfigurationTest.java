package com.webperfcenter.trainer.model.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class EngineAssignmentConfigurationTest {

	@Test
	void onlySavedEnginesModeSurvivesSavingAndReading() throws Exception {
		EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
		builder.setLocalEngineEnabled(false);
		builder.setDisableOtherEngines(true);
		EngineAssignmentConfiguration config = builder.build();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(config);
		}
		EngineAssignmentConfiguration read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (EngineAssignmentConfiguration) in.readObject();
		}

		assertTrue(read.getRules().contains(DisableAllRule.INSTANCE));
		assertEquals(2, read.getRules().size());
	}
}
