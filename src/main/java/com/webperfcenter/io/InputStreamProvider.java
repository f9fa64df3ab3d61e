/*
 * A source of content that can be read more than once, each call opening a fresh stream from the
 * start.
 */
package com.webperfcenter.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a new stream of the same content each time it is asked.
 */
public interface InputStreamProvider {
	InputStream getInputStream() throws IOException;
}
