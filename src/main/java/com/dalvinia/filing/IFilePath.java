package com.dalvinia.filing;

import java.io.File;
import java.io.Serializable;

/**
 * The path of a file, which can be sent to another machine and resolved there.
 */
public interface IFilePath extends Serializable {
	/**
	 * @return the file on this machine.
	 */
	File getFile();
}
