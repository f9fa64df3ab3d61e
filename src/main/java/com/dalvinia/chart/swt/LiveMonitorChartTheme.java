package com.dalvinia.chart.swt;

import com.dalvinia.plugin.wpicore.editors.loadtest.modern.WpiTheme;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LiveMonitorColors;

import org.eclipse.swt.graphics.RGB;

/**
 * Theme for live monitoring chart view.
 *
 * <p>Extends {@link ChartTheme} to cycle the series colors through the
 * WpiTheme action green and the live monitor red and green.</p>
 *
 */
public class LiveMonitorChartTheme extends ChartTheme {

	public LiveMonitorChartTheme() {
	}

	/**
	 * Returns series color with WpiTheme action green for the first series.
	 *
	 * @param index series index (wraps via modulo 3)
	 * @return RGB color for the series
	 */
	@Override
	public RGB getSeriesColor(int index) {
		// A negative index gives a negative remainder that matches no case, so it falls through to
		// the base theme palette.
		switch( index % 3 ) {
		case 0: return WpiTheme.ACTION_GREEN;
		case 1: return LiveMonitorColors.CHART_RED;
		case 2: return LiveMonitorColors.CHART_GREEN;
		}
		return super.getSeriesColor(index);
	}
}
