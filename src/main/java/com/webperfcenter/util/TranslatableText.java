/*
 * Holds a message key and its parameters, and turns them into text only when toString is called,
 * by passing both to TextFactory.
 */
package com.webperfcenter.util;

import java.io.Serializable;

/**
 * A message key with its parameters, translated through {@link TextFactory} when it is shown.
 */
public class TranslatableText implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _key;
	private final Serializable[] _params;

	public TranslatableText(String key, Serializable[] params) {
		_key = key;
		_params = params;
	}

	/**
	 * @return the same text with other parameters.
	 */
	public TranslatableText params(Serializable[] params) {
		return new TranslatableText(_key, params);
	}

	@Override
	public String toString() {
		// Translated anew on each call, so only the key and parameters are stored or serialized,
		// never translated text.
		return TextFactory.getText(_key, (Object[]) _params);
	}
}
