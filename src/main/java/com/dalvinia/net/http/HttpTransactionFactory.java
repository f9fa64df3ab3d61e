/*
 * Copies transactions through Java serialization and builds them from raw message files parsed by
 * HttpAssembler.
 */
package com.dalvinia.net.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;

public class HttpTransactionFactory {

	/**
	 * A deep copy of the transaction (messages, actors, data source, goals) under a new id.
	 */
	public static HttpTransaction cloneTransaction(HttpTransaction txn) {
		// The copy first carries the original's id, then gets a fresh one from a throwaway
		// transaction, because each new HttpTransaction takes the next counter value.
		HttpTransaction copy = deepCopy(txn);
		copy.setTransactionId(new HttpTransaction().getTransactionId());
		return copy;
	}

	@SuppressWarnings("unchecked")
	static <T extends java.io.Serializable> T deepCopy(T object) {
		try {
			// Writes the whole object graph to memory and reads it back, so every reachable object
			// must be Serializable; a failure is rethrown unchecked as IllegalStateException.
			// Static fields such as the id counter are not copied.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (T)in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("can't copy " + object, e);
		}
	}

	/**
	 * A transaction from a raw request file and a raw response file (each holding the message as
	 * sent: start line, headers, empty line, body).
	 */
	public static HttpTransaction buildTransactionFromFiles(File request_file, File response_file) throws IOException, ParsingException {
		HttpRequest request = HttpAssembler.parseRequest(Files.readAllBytes(request_file.toPath()));
		HttpResponse response = HttpAssembler.parseResponse(Files.readAllBytes(response_file.toPath()));
		// Files carry no scheme, so the transaction is marked not secure.
		return new HttpTransaction(request, response, false);
	}
}
