/*
 * Supplies the locale used when metric values are formatted for display.
 */
package com.dalvinia.datamodel.metrics;

import java.util.Locale;

/**
 * Where rendered metric values are shown; renderers format numbers for its locale.
 */
public interface MetricRenderingContext
{
	Locale getLocale();
}
