package com.dalvinia.net.encoding;

/**
 * Decodes an extracted value before it is stored in a user variable (for example from HTML
 * entities or JavaScript escapes).
 */
public interface IVariableDecoder extends java.io.Serializable {

	/** Leaves values as they are. */
	IVariableDecoder NULL_DECODER = new NullDecoder();

	byte[] decode(byte[] value);

	/** The decoder behind {@link IVariableDecoder#NULL_DECODER}. */
	final class NullDecoder implements IVariableDecoder {
		private static final long serialVersionUID = 1L;

		@Override
		public byte[] decode(byte[] value) {
			return value;
		}

		private Object readResolve() {
			return NULL_DECODER;
		}
	}
}
