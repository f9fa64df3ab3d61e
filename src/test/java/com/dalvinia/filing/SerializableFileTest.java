package com.dalvinia.filing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializableFileTest {
	@TempDir
	Path _folder;

	private static SerializableFile send(SerializableFile file) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(file);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (SerializableFile) in.readObject();
		}
	}

	@Test
	void contentArrivesAtTheDestinationWithProgress() throws Exception {
		File source = _folder.resolve("version.txt").toFile();
		Files.write(source.toPath(), "6.1.0".getBytes());
		File destination = _folder.resolve("agent/config/version.txt").toFile();
		SerializableFile file = new SerializableFile(new SimpleFilePath(source), new SimpleFilePath(destination));
		List<Integer> progress = new ArrayList<Integer>();
		file.setListener((read, total, size) -> progress.add(total));
		SerializableFile received = send(file);
		assertEquals(destination, received.getFile());
		assertEquals("6.1.0", new String(Files.readAllBytes(destination.toPath())));
		assertEquals(List.of(5), progress);
	}

	@Test
	void downloadWithoutDestinationIsATemporaryFile() throws Exception {
		File source = _folder.resolve("interfaces.txt").toFile();
		Files.write(source.toPath(), "eth0".getBytes());
		SerializableFile received = send(new SerializableFile(new SimpleFilePath(source), null));
		File temporary = received.getFile();
		assertEquals("eth0", new String(Files.readAllBytes(temporary.toPath())));
		received.cleanupTemporaryFiles();
		assertFalse(temporary.exists());
	}
}
