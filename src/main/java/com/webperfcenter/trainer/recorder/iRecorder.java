/*
 * Read-only view of a recording for the dialog: its state, health flags and stall monitor.
 */
package com.webperfcenter.trainer.recorder;

/**
 * A recorder (through the recording proxy or in a real browser) as the recording dialog follows it.
 */
public interface iRecorder {

	boolean getRecording();

	RecordingHealth getRecordingHealthInfo();

	iConnectionMonitor getMonitor();
}
