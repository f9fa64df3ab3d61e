/*
 * Rendering context whose locale is the JVM default, read on every call, so a changed default
 * applies to later renders.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

import java.util.Locale;

/**
 * Plain text in the default locale.
 */
public class PlainContext implements MetricRenderingContext
{
	public static final PlainContext INSTANCE = new PlainContext();

	public Locale getLocale()
	{
		return Locale.getDefault();
	}
}
