/*
 * Decodes a slice of a message's content bytes into a string of at most maxchars characters. A
 * message that isn't a BaseMessage, or that has no content, gives an empty string.
 */
package com.dalvinia.net.http.parsing;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpMessage;

/**
 * Turns decoded content bytes into text, in the charset the message names (ISO-8859-1 when it
 * names none or an unknown one).
 */
public class ContentDecoder {

	public static String decodeTextContent(HttpMessage message, int offset, int length, int maxchars) {
		if (!(message instanceof BaseMessage))
			return "";
		BaseMessage base = (BaseMessage)message;
		byte[] content = base.getContentBytes();
		if (content == null)
			return "";
		// Offset and length are clamped into the content. For 10 bytes, offset 8 with length 5
		// reads only bytes 8 and 9, and offset 12 reads nothing.
		offset = Math.max(0, Math.min(offset, content.length));
		length = Math.max(0, Math.min(length, content.length - offset));
		String text = new String(content, offset, length, getCharset(base.getSpecifiedTextCharsetName()));
		// The limit counts decoded characters, not bytes.
		return text.length() > maxchars ? text.substring(0, maxchars) : text;
	}

	public static Charset getCharset(String name) {
		if (name != null)
			try {
				return Charset.forName(name);
			} catch (RuntimeException e) {
				// unknown or illegal name: fall back below
			}
		return StandardCharsets.ISO_8859_1;
	}
}
