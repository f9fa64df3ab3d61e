package com.dalvinia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Copies objects through serialization, and saves and reads serialized objects in files.
 */
public class SerializationUtils {
	private SerializationUtils() {
	}

	/**
	 * @return a deep copy of the object, made by serializing it; null for null.
	 * @throws IllegalArgumentException when the object can't be serialized.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T copy(T object) {
		if (object == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			ClassLoader loader = object.getClass().getClassLoader();
			try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), loader)) {
				return (T) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("unable to copy " + object.getClass().getName(), e);
		}
	}

	/**
	 * The same as {@link #copy(Serializable)}.
	 */
	public static <T extends Serializable> T clone(T object) {
		return copy(object);
	}

	public static void serializeToFile(Serializable object, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file); ObjectOutputStream objects = new ObjectOutputStream(out)) {
			objects.writeObject(object);
		}
	}

	/**
	 * @return the object saved in the file, its classes loaded by the loader.
	 */
	public static Object deserialize(File file, ClassLoader loader) throws IOException, ClassNotFoundException {
		try (InputStream in = new FileInputStream(file); ObjectInputStream objects = new LoaderObjectInputStream(in, loader)) {
			return objects.readObject();
		}
	}

	private static class LoaderObjectInputStream extends ObjectInputStream {
		private final ClassLoader _loader;

		LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
			super(in);
			_loader = loader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (_loader != null) {
				try {
					return Class.forName(desc.getName(), false, _loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default resolution
				}
			}
			return super.resolveClass(desc);
		}
	}
}
