/*
 * Callback interface reporting whether an upload completed or failed with an exception.
 */
package com.dalvinia.plugin.wpicore.dialogs;

public interface IUploadCompletionListener {
	void uploadCompleted();
	void uploadFailed(Exception e);
}
