/*
 * Immutable event that carries a step code, a progress percentage and an optional message from a
 * process to its listeners. The source passed to the constructor is kept by EventObject.
 */
package com.webperfcenter.process;

import java.util.EventObject;

/**
 * A step of a running process, such as a load test, sent to its {@link iProcessListener}s: the kind
 * of step, how far the process is, and a message.
 */
public class ProcessEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Step code; the sender decides what each value means.
	 */
	private final int _type;
	private final int _percent_finished;
	private final String _message;

	public ProcessEvent(Object source, int type, int percent_finished, String message) {
		super(source);
		_type = type;
		_percent_finished = percent_finished;
		_message = message;
	}

	public int getType() {
		return _type;
	}

	/**
	 * @return how much of the process is done, from 0 to 100.
	 */
	public int getPercentFinished() {
		return _percent_finished;
	}

	public String getMessage() {
		return _message;
	}
}
