package com.dalvinia.repository.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Item storage of an extended repository: writes and reads a Java-serialized object as one entry of
 * its zip file. Reading takes only the classes of {@link #ITEM_FILTER}.
 */
public class SimpleFileItemStorage
{
	/**
	 * Accepts the classes that repository items are made of: this program's own, the Java
	 * platform's (collections, numbers, dates and such) and any exception that an item's error holds.
	 * Rejects the rest.
	 */
	public static final ObjectInputFilter ITEM_FILTER = new ObjectInputFilter()
	{
		private final ObjectInputFilter _classes = ObjectInputFilter.Config.createFilter("java.**;com.dalvinia.**;com.webperfcenter.**;com.peltanor.**;!*");

		public Status checkInput(FilterInfo info)
		{
			Class<?> type = info.serialClass();
			return type != null && Throwable.class.isAssignableFrom(type) ? Status.ALLOWED : _classes.checkInput(info);
		}
	};

	public void writeItem(ZipOutputStream zip, String entry_name, Serializable item) throws IOException
	{
		zip.putNextEntry(new ZipEntry(entry_name));
		ObjectOutputStream out = new ObjectOutputStream(zip);
		out.writeObject(item);
		out.flush();
		zip.closeEntry();
	}

	/**
	 * Reads the item of the zip entry the stream is positioned on.
	 */
	public Object readItem(ZipInputStream zip) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new InputStream()
		{
			public int read() throws IOException
			{
				return zip.read();
			}

			public int read(byte[] buffer, int offset, int length) throws IOException
			{
				return zip.read(buffer, offset, length);
			}

			public void close()
			{
				// the zip stream stays open for the next entry
			}
		});
		in.setObjectInputFilter(ITEM_FILTER);
		return in.readObject();
	}
}
