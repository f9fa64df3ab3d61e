/*
 * Exposes the outcome of a start-recording dialog to its callers.
 */
package com.dalvinia.plugin.wpicore.recording;

public interface IStartRecordingDialog
{
	StartRecordingDialogResult getResult();
}
