/*
 * Defines the shared palette as RGB values plus one corner radius. ModernPanelColors aliases many
 * of these entries, while StyledSection reads PANEL_BG, HEADER_BG, CARD_BG, HEADER_BORDER,
 * TEXT_TITLE and CARD_RADIUS directly and turns them into Colors it disposes itself. With
 * CARD_RADIUS at 8, StyledSection fills its header from y 0 to height + 8 and its content from y
 * -8, so only the outer corners of the card come out rounded.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import org.eclipse.swt.graphics.RGB;

/**
 * Shared Eclipse color reference for the modern panels.
 */
public final class WpiTheme
{
	/**
	 * Every member is a static constant, so no instance is ever needed.
	 */
	private WpiTheme()
	{
	}

	// Layout surfaces
	public static final RGB PANEL_BG = new RGB(0xf8, 0xf9, 0xfa);
	public static final RGB CARD_BG = new RGB(0xff, 0xff, 0xff);
	public static final RGB HEADER_BG = new RGB(0xfa, 0xfa, 0xfa);
	public static final RGB HEADER_BORDER = new RGB(0xee, 0xee, 0xee);
	public static final RGB DIVIDER = new RGB(0xe0, 0xe0, 0xe0);
	public static final RGB CONTROL_BAR_BG = new RGB(0xf0, 0xf0, 0xf0);
	public static final RGB CARD_BORDER = new RGB(0xd0, 0xd0, 0xd0);
	public static final RGB CARD_BORDER_SUBTLE = new RGB(0xec, 0xec, 0xec);
	public static final RGB WHITE = new RGB(0xff, 0xff, 0xff);

	// Text colors
	public static final RGB TEXT_PRIMARY = new RGB(0x33, 0x33, 0x33);
	public static final RGB TEXT_SECONDARY = new RGB(0x88, 0x88, 0x88);
	public static final RGB TEXT_TITLE = new RGB(0x66, 0x66, 0x66);

	// Accent palette
	public static final RGB ACCENT_TEAL = new RGB(0x00, 0x7b, 0x8a);
	public static final RGB ACCENT_TEAL_BG = new RGB(0xe0, 0xf2, 0xf4);
	public static final RGB ACCENT_TEAL_BORDER = new RGB(0xb3, 0xdd, 0xe2);
	public static final RGB ACCENT_SOFT_PINK = new RGB(0xff, 0x9b, 0xaa);

	// Accent / selection blue
	public static final RGB SELECT_SOLID = new RGB(0x46, 0x79, 0xd2);
	/**
	 * SELECT_SOLID also serves ModernPanelColors as the chevron color and the input hover border,
	 * so changing it restyles those too.
	 */
	public static final RGB SELECT_BG = new RGB(0xd6, 0xe4, 0xf8);
	public static final RGB SELECT_BORDER = new RGB(0xb5, 0xc9, 0xef);
	public static final RGB SELECT_HOVER = new RGB(0xf5, 0xf8, 0xff);

	// Primary action / control green
	public static final RGB ACTION_GREEN = new RGB(0x5c, 0xb8, 0x8a);
	public static final RGB ACTION_GREEN_DARK = new RGB(0x2f, 0x7d, 0x52);
	/**
	 * START_BUTTON maps LIGHT to the top and ACTION_GREEN to the bottom, and the two HOVER entries
	 * to the hovered top and bottom.
	 */
	public static final RGB ACTION_GREEN_LIGHT = new RGB(0x6e, 0xc6, 0x9a);
	public static final RGB ACTION_GREEN_HOVER_TOP = new RGB(0x7a, 0xd0, 0xa6);
	public static final RGB ACTION_GREEN_HOVER = new RGB(0x66, 0xc0, 0x94);
	public static final RGB ACTION_GREEN_BG = new RGB(0xe9, 0xf5, 0xef);

	// Status/severity pastels
	public static final RGB GOOD_BG = new RGB(0xd9, 0xf3, 0xf5);
	/**
	 * Each status level uses the same BG, BORDER, TEXT and SOLID layout; for GOOD, WARN and
	 * CRITICAL, ModernPanelColors takes the SOLID entries as chip colors and the BG entries as
	 * chip icon backgrounds.
	 */
	public static final RGB GOOD_BORDER = new RGB(0xa9, 0xe2, 0xe7);
	public static final RGB GOOD_TEXT = new RGB(0x00, 0x70, 0x7a);
	public static final RGB GOOD_SOLID = new RGB(0x00, 0xb8, 0xc5);

	public static final RGB WARN_BG = new RGB(0xff, 0xf1, 0xcc);
	public static final RGB WARN_BORDER = new RGB(0xfb, 0xe3, 0xa0);
	public static final RGB WARN_TEXT = new RGB(0x8a, 0x62, 0x00);
	public static final RGB WARN_SOLID = new RGB(0xff, 0xb6, 0x27);

	public static final RGB DEGRADED_BG = new RGB(0xff, 0xe2, 0xdc);
	public static final RGB DEGRADED_BORDER = new RGB(0xfb, 0xc4, 0xbb);
	public static final RGB DEGRADED_TEXT = new RGB(0xb2, 0x3a, 0x2a);
	public static final RGB DEGRADED_SOLID = new RGB(0xff, 0x6b, 0x5a);

	public static final RGB CRITICAL_BG = new RGB(0xff, 0xd2, 0xc9);
	public static final RGB CRITICAL_BORDER = new RGB(0xf3, 0xa9, 0x9b);
	public static final RGB CRITICAL_TEXT = new RGB(0x8f, 0x2a, 0x1c);
	public static final RGB CRITICAL_SOLID = new RGB(0xd9, 0x47, 0x2f);

	// Shared sizing constants
	public static final int CARD_RADIUS = 8;
}
