/*
 * Thrown by ParameterProvider when a ParamID names no known dataset or field; the message shows
 * the id as dataset.field.
 */
package com.webperfcenter.param;

/** A dataset or field asked for is not among those of the parameter provider. */
public class MissingParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingParameterException(ParamID id) {
		super("no dataset field " + id);
	}
}
