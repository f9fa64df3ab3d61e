/*
 * Looks up user texts by key in one lazily loaded resource bundle and formats them with
 * MessageFormat. getDefaultFactory creates the shared factory once, under the class lock, and the
 * static helpers all go through its lookup. text falls back to the key and its arguments.
 * getUnifiedBundle offers the same lookup as a ResourceBundle. A missing bundle is kept as null,
 * so loading is not retried.
 */
package com.webperfcenter.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * User texts of the plug-in. A text is read from the message bundle ({@link #BUNDLE_NAME}, a
 * properties resource with locale variants). Where no bundle is shipped or the key has no entry,
 * the key itself is shown, followed by its arguments.
 */
public class TextFactory {
	/** Base name of the message bundle resource. */
	public static final String BUNDLE_NAME = "com.webperfcenter.util.messages";

	/**
	 * Created on first use and kept afterwards, so a later change of the default locale doesn't
	 * reload the bundle.
	 */
	private static TextFactory _default = null;

	private final ResourceBundle _messages;
	private final ResourceBundle _unified;

	TextFactory(ResourceBundle messages) {
		_messages = messages;
		_unified = new ResourceBundle() {
			@Override
			protected Object handleGetObject(String key) {
				// lookup returns null for a missing key, so getString on this bundle, which has no
				// parent, throws MissingResourceException.
				return lookup(key);
			}

			@Override
			public Enumeration<String> getKeys() {
				return _messages == null ? Collections.<String>emptyEnumeration() : _messages.getKeys();
			}
		};
	}

	/**
	 * @return the factory that reads the plug-in's message bundle for the default locale.
	 */
	public static synchronized TextFactory getDefaultFactory() {
		if (_default == null) {
			ResourceBundle messages = null;
			try {
				// The class's own loader is used, not the caller's.
				messages = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), TextFactory.class.getClassLoader());
			} catch (MissingResourceException e) {
				// no bundle shipped: every text shows its key
			}
			_default = new TextFactory(messages);
		}
		return _default;
	}

	/**
	 * @return a bundle holding the messages; a key with no entry is missing from it.
	 */
	public ResourceBundle getUnifiedBundle() {
		return _unified;
	}

	String lookup(String key) {
		if (_messages == null || key == null)
			return null;
		try {
			return _messages.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * @return the message of the key, formatted with the arguments; the key and its arguments
	 *         when the bundle has no entry for it.
	 */
	public String text(String key, Object... args) {
		String message = lookup(key);
		if (message == null) {
			if (args == null || args.length == 0)
				return key;
			// Example: key "x.y" with arguments 3 and "a" gives "x.y 3 a"; String.valueOf shows a
			// null key as "null".
			StringBuilder result = new StringBuilder(String.valueOf(key));
			for (Object arg : args)
				result.append(' ').append(arg);
			return result.toString();
		}
		if (args == null || args.length == 0)
			return message;
		// MessageFormat treats single quotes as escapes, so apostrophes must be doubled in
		// messages used with arguments; messages without arguments are returned as written.
		return new MessageFormat(message, Locale.getDefault()).format(args);
	}

	public static String getText(String key, Object... args) {
		return getDefaultFactory().text(key, args);
	}

	/**
	 * @return whether the bundle holds a message for the key.
	 */
	public static boolean isTextExists(String key) {
		return getDefaultFactory().lookup(key) != null;
	}

	/**
	 * @return the texts of all the keys, in order.
	 */
	public static String[] getTextForAll(String[] keys) {
		String[] result = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			result[i] = getText(keys[i]);
		return result;
	}

	/**
	 * @return a text that is translated when it is shown, so it can be stored and shown later.
	 */
	public static TranslatableText getTranslatableText(String key, Serializable[] params) {
		// The parameters are copied, so later changes to the caller's array don't alter the stored
		// text.
		return new TranslatableText(key, params == null ? new Serializable[0] : Arrays.copyOf(params, params.length));
	}
}
