/*
 * Each constant supplies captureBytes, and capture and captureText wrap those bytes, the latter
 * decoding them with the charset the message declares, as resolved by ContentDecoder.
 */
package com.dalvinia.net.http.extractor;

import java.io.ByteArrayOutputStream;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.util.ByteArrayBuffer;
import com.webperfcenter.util.TextFactory;

/**
 * The parts of a message that can be searched: its decoded content only, or everything (start
 * line, headers and decoded content).
 */
public enum HttpMessageFilters implements HttpMessageFilter {

	CONTENT {
		@Override
		public byte[] captureBytes(BaseMessage message) {
			byte[] content = message.getContentBytes();
			// A message without content gives an empty array, never null.
			return content == null ? new byte[0] : content;
		}
	},
	EVERYTHING {
		@Override
		public byte[] captureBytes(BaseMessage message) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StartLine line = message.getStartLine();
			// Start line and headers are copied from their raw buffers for their stated lengths,
			// line terminators included, and the content from getContentBytes follows them.
			out.write(line.peekBytes(), 0, line.getLengthWithLineTerminators());
			out.write(message.getHeaders().peekBytes(), 0, message.getHeaders().getLength());
			byte[] content = message.getContentBytes();
			if (content != null)
				out.write(content, 0, content.length);
			return out.toByteArray();
		}
	};

	@Override
	public ByteArrayBuffer capture(BaseMessage message) {
		return new ByteArrayBuffer(captureBytes(message));
	}

	@Override
	public String captureText(BaseMessage message) {
		// The declared charset decodes everything captured, so with EVERYTHING the start line and
		// headers are decoded with it too.
		return new String(captureBytes(message), ContentDecoder.getCharset(message.getSpecifiedTextCharsetName()));
	}

	@Override
	public String toString() {
		return TextFactory.getText("HttpMessageFilters." + name());
	}
}
