/*
 * Maps panel roles such as action bar, section, status chip, row, button, text and input to RGB
 * values, mostly by aliasing WpiTheme entries and otherwise with literal RGB instances. The
 * aliases are the very same RGB objects as in WpiTheme, not copies, so a palette change there
 * reaches every role that points at it. Only RGB descriptions live here, so each widget creates
 * and disposes its own SWT Colors; SummaryItem, for one, builds Colors from LABEL_TEXT and
 * VALUE_TEXT and frees them when it is disposed.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import org.eclipse.swt.graphics.RGB;

/**
 * Color constants for modern panel styling.
 * Centralizes all colors used in the modernized panels for consistency.
 */
public final class ModernPanelColors
{
    private ModernPanelColors()
    {
        // Prevent instantiation
    }

    // ==================== Action Bar Gradient ====================
    public static final RGB ACTION_BAR_TOP = WpiTheme.CONTROL_BAR_BG;
    /**
     * Both gradient ends point at CONTROL_BAR_BG, so a gradient drawn between them comes out as a
     * flat fill.
     */
    public static final RGB ACTION_BAR_BOTTOM = WpiTheme.CONTROL_BAR_BG;
    public static final RGB ACTION_BAR_BORDER = WpiTheme.DIVIDER;

    // ==================== Section Colors ====================
    public static final RGB SECTION_BACKGROUND = WpiTheme.CARD_BG;
    public static final RGB SECTION_BORDER = WpiTheme.CARD_BORDER;
    public static final RGB SECTION_HEADER_BG = WpiTheme.HEADER_BG;
    public static final RGB SECTION_HEADER_BORDER = WpiTheme.HEADER_BORDER;

    // ==================== Status Chip Colors ====================
    public static final RGB STATUS_READY = WpiTheme.GOOD_SOLID;
    public static final RGB STATUS_WARNING = WpiTheme.WARN_SOLID;
    public static final RGB STATUS_INFO = WpiTheme.ACCENT_TEAL;
    public static final RGB STATUS_ERROR = WpiTheme.CRITICAL_SOLID;

    // Status icon backgrounds (lighter versions)
    public static final RGB STATUS_READY_ICON_BG = WpiTheme.GOOD_BG;
    public static final RGB STATUS_WARNING_ICON_BG = WpiTheme.WARN_BG;
    public static final RGB STATUS_INFO_ICON_BG = WpiTheme.ACCENT_TEAL_BG;
    public static final RGB STATUS_ERROR_ICON_BG = WpiTheme.CRITICAL_BG;

    // Neutral status chip colors
    public static final RGB STATUS_NEUTRAL_BORDER = WpiTheme.CARD_BORDER;
    public static final RGB STATUS_NEUTRAL_ICON_BG = WpiTheme.DIVIDER;
    public static final RGB STATUS_NEUTRAL_HOVER = WpiTheme.CONTROL_BAR_BG;

    // ==================== Selection State Colors (Blue) ====================
    public static final RGB SELECT_SOLID = WpiTheme.SELECT_SOLID;
    public static final RGB SELECT_BG = WpiTheme.SELECT_BG;
    public static final RGB SELECT_BORDER = WpiTheme.SELECT_BORDER;
    public static final RGB SELECT_HOVER = WpiTheme.SELECT_HOVER;

    // ==================== Table/Tree Row Colors ====================
    public static final RGB ROW_HOVER = new RGB(248, 249, 250);
    /**
     * The row hovers are literals rather than WpiTheme aliases, so a palette change leaves them as
     * they are; ROW_HOVER's 248, 249, 250 equals PANEL_BG's 0xf8, 0xf9, 0xfa, but it is a separate
     * object.
     */
    public static final RGB ROW_HOVER_READY = new RGB(240, 253, 244);
    public static final RGB ROW_HOVER_WARNING = new RGB(255, 251, 235);
    public static final RGB ROW_HOVER_INFO = new RGB(232, 244, 253);
    public static final RGB ROW_HOVER_CLICKABLE = new RGB(232, 240, 254);
    /**
     * ROW_BACKGROUND's 250 in each channel matches HEADER_BG's 0xfa triple but does not follow
     * edits to it.
     */
    public static final RGB ROW_BACKGROUND = new RGB(250, 250, 250);

    // ==================== Button Colors ====================
    public static final RGB START_BUTTON_TOP = WpiTheme.ACTION_GREEN_LIGHT;
    public static final RGB START_BUTTON_BOTTOM = WpiTheme.ACTION_GREEN;
    public static final RGB START_BUTTON_HOVER_TOP = WpiTheme.ACTION_GREEN_HOVER_TOP;
    public static final RGB START_BUTTON_HOVER_BOTTOM = WpiTheme.ACTION_GREEN_HOVER;

    // ==================== Text Colors ====================
    public static final RGB TEXT_PRIMARY = WpiTheme.TEXT_PRIMARY;
    public static final RGB TEXT_SECONDARY = WpiTheme.TEXT_SECONDARY;
    /**
     * SummaryItem draws its caption in LABEL_TEXT and its value in VALUE_TEXT, which alias the
     * secondary and primary text colors.
     */
    public static final RGB LABEL_TEXT = WpiTheme.TEXT_SECONDARY;
    public static final RGB VALUE_TEXT = WpiTheme.TEXT_PRIMARY;

    // ==================== Combo Box / Input Colors ====================
    public static final RGB CHEVRON_COLOR = WpiTheme.SELECT_SOLID;
    /**
     * INPUT_BORDER is the literal 221, 221, 221 (0xdd each), while its hover state aliases
     * SELECT_SOLID, the same object as CHEVRON_COLOR.
     */
    public static final RGB INPUT_BORDER = new RGB(221, 221, 221);
    public static final RGB INPUT_BORDER_HOVER = WpiTheme.SELECT_SOLID;
    public static final RGB INPUT_BACKGROUND = WpiTheme.CARD_BG;

    // ==================== Add/Remove Button Colors ====================
    public static final RGB BUTTON_ADD_BG = new RGB(212, 237, 218);
    /**
     * Each add/remove pair is a light literal background plus a stronger literal hover color,
     * neither taken from WpiTheme.
     */
    public static final RGB BUTTON_ADD_HOVER = new RGB(40, 167, 69);
    public static final RGB BUTTON_REMOVE_BG = new RGB(248, 215, 218);
    public static final RGB BUTTON_REMOVE_HOVER = new RGB(220, 53, 69);

    // ==================== Section Title ====================
    public static final RGB SECTION_TITLE_COLOR = WpiTheme.TEXT_TITLE;

    // ==================== Panel Background ====================
    public static final RGB PANEL_BACKGROUND = WpiTheme.PANEL_BG;
    /**
     * WHITE and INPUT_BACKGROUND both hold 0xff in every channel but are separate objects, so they
     * are equal by value and not by reference.
     */
    public static final RGB WHITE = WpiTheme.WHITE;
}
