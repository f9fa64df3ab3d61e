/*
 * Turns a file name into a resulting file, with task and error text.
 */
package com.dalvinia.plugin.wpicore.wizards;

import java.io.File;

public interface FileProcessingOperation
{
	File process(String filename) throws Exception;

	String getTaskName();

	String getErrorMessage(Exception ex);
}
