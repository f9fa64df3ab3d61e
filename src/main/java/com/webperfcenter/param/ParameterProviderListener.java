/*
 * Declares the two callbacks a parameter provider makes to whoever follows its data use.
 */
package com.webperfcenter.param;

/** Told by a ParameterProvider when a virtual user takes a value and when it gives a row back. */
public interface ParameterProviderListener {

	void valueRetrieved(ParamID param, byte[] value);

	void rowReleased(String dataset);
}
