package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * Chooses which part of a message an extractor or validator looks at.
 */
public interface HttpMessageFilter extends java.io.Serializable {

	/** The chosen part of the message, as bytes. */
	ByteArrayBuffer capture(BaseMessage message);

	/** The chosen part as text, in the message's charset. */
	String captureText(BaseMessage message);

	/** The chosen part as bytes, empty (never null) when the message has none. */
	byte[] captureBytes(BaseMessage message);
}
