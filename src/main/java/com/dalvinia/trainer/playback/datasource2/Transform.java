/*
 * Declares a serializable byte-to-byte mapping that TransformedDataSource applies to another
 * source's assembled value.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Turns bytes into other bytes, such as an encoding that a field's value needs.
 */
public interface Transform extends Serializable {
	ByteBuffer apply(ByteBuffer input);
}
