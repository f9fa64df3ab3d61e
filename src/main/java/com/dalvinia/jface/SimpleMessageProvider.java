/*
 * Holds a fixed message and message type and returns them through IMessageProvider.
 */
package com.dalvinia.jface;

import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * A simple immutable {@link IMessageProvider}
 */
public class SimpleMessageProvider implements IMessageProvider
{
	public SimpleMessageProvider(String msg, int type)
	{
		_message = msg;
		_type = type;
	}

	public String getMessage() {
		return _message;
	}

	public int getMessageType() {
		return _type;
	}

	/**
	 * These fields are public as well as final, so they can be read directly without the getters.
	 */
	public final String _message;
	public final int _type;
}
