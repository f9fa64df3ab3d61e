package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.plugin.wpicore.ColorCache;

import org.eclipse.swt.graphics.Color;

/**
 * This enum class presents the possible color state of
 * a field in the field viewer.
 */
public enum FieldColorState {
	
	/**
	 * A null color means the label provider falls back to the viewer's default color.
	 */
	User(ColorCache.GREEN_BG, null), // The field was modified by a user
	Auto(null, ColorCache.MED_GREY_BG), // The field was modified by automation
	Conflict(ColorCache.RED_BG, null), // The field has no single current data source
    Both(ColorCache.YELLOW_BG, null), // The field has a mixture of user and automation editing
    /**
     * Both colors are null, so recorded fields always show the default colors.
     */
    Unconfigured(null, null); // The field uses its recorded value

    /**
     * Enum constructor
     * @param bg	Background color or null for automatic
     * @param fg	Foreground color or null for automatic
     */
    FieldColorState(Color bg, Color fg) {
    	_background = bg;
    	_foreground = fg;
    	}

    public Color getBackgroundColor() {
    	return _background;
    	}

    public Color getForegroundColor() {
    	return _foreground;
    	}

    private final Color _background;
    private final Color _foreground;
    }
