/*
 * Maps each Live Monitor color role to an RGB value, most taken from the WpiTheme palette and a
 * few set to fixed light grays. The constants are plain RGB values, not SWT resources, so each
 * user creates and disposes its own Color, as InflightTestPlanEditor does with CONTROL_BAR_BG.
 * Several roles share one source, so changing a WpiTheme entry changes all of them together.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.dalvinia.plugin.wpicore.editors.loadtest.modern.WpiTheme;

import org.eclipse.swt.graphics.RGB;

/**
 * Shared color constants for the Live Monitor view, mapped to the palette defined in WpiTheme.
 */
public class LiveMonitorColors {

    // --- Background colors ---
    public static final RGB CONTAINER_BG = WpiTheme.PANEL_BG;
    /**
     * The status bar and the card header share HEADER_BG.
     */
    public static final RGB STATUS_BAR_BG = WpiTheme.HEADER_BG;
    public static final RGB CARD_BG = WpiTheme.CARD_BG;
    public static final RGB CARD_HEADER_BG = WpiTheme.HEADER_BG;
    public static final RGB CONTROL_BAR_BG = WpiTheme.CONTROL_BAR_BG;

    // --- Card borders ---
    public static final RGB CARD_BORDER = WpiTheme.CARD_BORDER;
    public static final RGB DIVIDER = WpiTheme.DIVIDER;

    // --- Badge colors ---
    public static final RGB BADGE_BLUE_BG = WpiTheme.CONTROL_BAR_BG;
    public static final RGB BADGE_BLUE_BORDER = new RGB(204, 204, 204);
    public static final RGB BADGE_BLUE_TEXT = WpiTheme.TEXT_PRIMARY;

    public static final RGB BADGE_RED_BG = WpiTheme.DEGRADED_BG;
    public static final RGB BADGE_RED_BORDER = WpiTheme.DEGRADED_BORDER;
    public static final RGB BADGE_RED_TEXT = WpiTheme.DEGRADED_TEXT;

    public static final RGB BADGE_GREEN_BG = WpiTheme.ACTION_GREEN_BG;
    public static final RGB BADGE_GREEN_BORDER = WpiTheme.ACTION_GREEN;
    public static final RGB BADGE_GREEN_TEXT = WpiTheme.ACTION_GREEN_DARK;

    public static final RGB BADGE_NEUTRAL_BG = WpiTheme.CONTROL_BAR_BG;
    public static final RGB BADGE_NEUTRAL_BORDER = new RGB(204, 204, 204);
    public static final RGB BADGE_NEUTRAL_TEXT = WpiTheme.TEXT_PRIMARY;

    // --- Chart colors ---
    public static final RGB CHART_BLUE = WpiTheme.ACCENT_TEAL;
    public static final RGB CHART_RED = WpiTheme.DEGRADED_SOLID;
    public static final RGB CHART_GREEN = WpiTheme.GOOD_SOLID;

    // --- Progress bar ---
    public static final RGB PROGRESS_TRACK = new RGB(221, 221, 221);
    public static final RGB PROGRESS_FILL = WpiTheme.ACTION_GREEN;

    // --- Status indicator ---
    public static final RGB STATUS_RUNNING = WpiTheme.ACTION_GREEN;

    /**
     * Private so that the class is used only through its constants.
     */
    private LiveMonitorColors() {
    }
}
