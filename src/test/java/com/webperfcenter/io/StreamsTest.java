package com.webperfcenter.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StreamsTest {
	@Test
	void byteOrderMarkIsFoundWithoutMovingTheBuffer() {
		ByteBuffer utf16 = ByteBuffer.wrap(new byte[] { (byte) 0xFF, (byte) 0xFE, 'a', 0 });
		assertEquals(StandardCharsets.UTF_16LE, BOMReader.readBom(utf16).getCharset());
		assertEquals(0, utf16.position());
		assertNull(BOMReader.readBom(ByteBuffer.wrap("plain".getBytes())));
	}

	@Test
	void limitedStreamEndsAtItsLimit() throws Exception {
		LimitedInputSubStream in = new LimitedInputSubStream(new ByteArrayInputStream("abcdef".getBytes()), 4);
		assertArrayEquals("abcd".getBytes(), in.readAllBytes());
		assertEquals(-1, in.read());
		assertArrayEquals("xy".getBytes(), new ByteBufferInputStream(ByteBuffer.wrap("xy".getBytes())).readAllBytes());
	}
}
