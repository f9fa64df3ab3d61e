/*
 * Defines the three report kinds as indexes 0 to 2, plus per-kind arrays of display names, dialog
 * title keys and warning message keys, each ordered so a TYPE_ value indexes its entry.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.webperfcenter.util.TextFactory;

public class ReportElement {
	public static final int TYPE_TESTCASE = 0;
	public static final int TYPE_BASELINE = 1;
	public static final int TYPE_LOADTEST = 2;
	
	/**
	 * Texts are resolved through TextFactory once, when the class is loaded.
	 */
	private static final String[] NODE_NAMES = {
		TextFactory.getText("Testcase"),
		TextFactory.getText("Baseline"),
		TextFactory.getText("Load_Test")
	};
	
	public static final String[] DIALOG_TITLES = {
		"NavigatorView.report.open.testcase",
		"NavigatorView.report.open.baseline",
		"NavigatorView.report.open.loadtest"
	};
	
	private static final String[] WARNING_MESSAGES = {
		"NavigatorView.report.open.testcase.warning",
		"NavigatorView.report.open.baseline.warning",
		"NavigatorView.report.open.loadtest.warning"
	};
}
