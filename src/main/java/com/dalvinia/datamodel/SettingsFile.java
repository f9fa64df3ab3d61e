/*
 * Saves one settings object per name with Java serialization and reads it back, working out the
 * file each time from the folder property or else the workspace. Reading never throws: a missing
 * or unreadable file gives null. Writing passes its I/O errors to the caller.
 */
package com.dalvinia.datamodel;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores default settings objects, Java-serialized, one file each, in the folder named by the
 * system property wpi.settings.dir, or else in the workspace's .settings folder.
 */
public class SettingsFile
{
	public static final String FOLDER_PROPERTY = "wpi.settings.dir";

	public SettingsFile(String name)
	{
		_name = name;
	}

	/**
	 * Looked up on every call, so a change to the folder property applies to the next read or
	 * write.
	 */
	private File getFile()
	{
		String folder = System.getProperty(FOLDER_PROPERTY);
		File dir = folder != null ? new File(folder) : new File(SystemProperties.getWorkspaceLocation(), ".settings");
		return new File(dir, _name + ".ser");
	}

	/**
	 * The stored settings, or null when none are stored or they cannot be read.
	 */
	public Object read()
	{
		File file = getFile();
		// No file means nothing was stored yet, so this returns null without logging.
		if (!file.exists())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			return in.readObject();
		}
		catch (IOException | ClassNotFoundException | RuntimeException e)
		{
			Debug.log.out("SettingsFile.read() - " + file, e);
			return null;
		}
	}

	public void write(Serializable settings) throws IOException
	{
		File file = getFile();
		// Creates the folder on the first write, because the output stream below needs it to
		// exist.
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
		{
			out.writeObject(settings);
		}
	}

	private final String _name;
}
