/*
 * Holds shared SWT colors as public static fields that stay null until initialize(display) creates
 * them, and cleanup() disposes them again. cleanup finds its targets by reflection over every
 * static field, so a color field added here is disposed without further changes. The private RGB
 * constants are passed over because they are not Color instances.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.plugin.wpicore.editors.loadtest.modern.WpiTheme;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Defines and caches commonly-used colors for text and backgrounds.  Note that all color objects
 *  must be initialized using a display - best to use Display.getDefault() for this - and,
 *  need to stay in scope for the application's duration.
 * 
 */
public class ColorCache {
	
	  public static Color BLACK;
	  public static Color WHITE;
	  public static Color RED;
	  public static Color RED_BG;
	  public static Color RED_DARK;
	  public static Color RED_RUST;
	  public static Color GREEN;
	  public static Color GREEN_DARK; 
	  public static Color GREEN_BG; 
	  public static Color BRAND_GREEN;
	  public static Color BRAND_GREEN_DARK;
	  public static Color BLUE;
	  public static Color YELLOW;
	  public static Color YELLOW_BG;
	  public static Color GREY_BG;
	  public static Color MED_GREY_BG;
	  public static Color GOUCH_BLUE;
	  public static Color RECORDING_LIGHT_RED;
	  public static Color LIGHT_GREY;
	  public static Color PALE_BROWN;
	  public static Color PALE_BLUE;
	  public static Color PALE_GREEN;
	  public static Color PALE_RED;
	  public static Color BLUE_BG;
	  public static Color GOUCH_GREY;
	  
	  public static Color CRITICAL_TEXT;
	  public static Color WARN_TEXT;
	  public static Color WARN_SOLID;
	  public static Color SELECT_BG;
	  
	  public static void cleanup() {
		  // dispose every static Color field of this class
		  for (Field f : ColorCache.class.getDeclaredFields()) {
	            // Non-static fields are skipped because f.get(null) needs a static field.
	            if (Modifier.isStatic(f.getModifiers()))
	                try
	                {
	                	// Any exception from reading or disposing a field is swallowed, so one
	                	// failure does not stop the loop over the remaining fields.
	                	Object o = f.get(null);
	                	// Null fields, as before initialize() has run, and the RGB constants fail
	                	// this test and are left alone.
	                	if (o instanceof Color) {
	                		((Color) o).dispose();
	                	}
	                }
	                catch (Exception e)
	                {
	                }
	        }
	  }
	  
	  /**
	   * Must run before any field is used; each color is created on the given display, and each
	   * call creates new objects.
	   */
	  public static void initialize(Display display) {
			  
			  BLACK = new Color(display, 0, 0, 0);
			  WHITE = new Color(display, 255, 255, 255);
			  RED = new Color(display, 255, 0, 0);
			  RED_DARK = new Color(display, 200, 0, 0);
			  RED_BG = new Color(display, 255, 240, 240);
			  RED_RUST = new Color(display, 140, 43, 0);
			  GREEN = new Color(display, 0, 255, 0);
			  GREEN_DARK = new Color(display, 0, 127, 0);
			  GREEN_BG = new Color(display, 235, 255, 235);
			  BRAND_GREEN = new Color(display, 40, 167, 69);
			  BRAND_GREEN_DARK = new Color(display, 33, 136, 56);
			  BLUE = new Color(display, 0, 0, 255);
			  YELLOW = new Color(display, 255, 255, 0);
			  YELLOW_BG = new Color(display, 255, 255, 225);
			  GREY_BG = new Color(display, 240, 240, 240);
			  MED_GREY_BG = new Color(display, 150, 150, 150);
			  // The private RGB constants at the end of the class are static finals set during
			  // class initialisation, so they are ready here.
			  GOUCH_BLUE = new Color(display, GOUCH_BLUE_RGB);
			  RECORDING_LIGHT_RED = new Color(display, RECORDING_LIGHT_RED_RGB);
			  // Has the same components as GREY_BG but is a separate Color object, which cleanup
			  // disposes separately.
			  LIGHT_GREY = new Color(display, 240, 240, 240);
			  PALE_BROWN = new Color(display, PALE_BROWN_RGB);
			  PALE_BLUE = new Color(display, PALE_BLUE_RGB);
			  PALE_GREEN = new Color(display, PALE_GREEN_RGB);
			  PALE_RED = new Color(display, PALE_RED_RGB);
			  BLUE_BG = new Color(display, 240, 240, 255);
			  GOUCH_GREY = new Color(display, GOUCH_GREY_RGB);
			  
			  // These four take their values from WpiTheme instead of local constants.
			  CRITICAL_TEXT = new Color(display, WpiTheme.CRITICAL_TEXT);
			  WARN_TEXT = new Color(display, WpiTheme.WARN_TEXT);
			  WARN_SOLID = new Color(display, WpiTheme.WARN_SOLID);
			  SELECT_BG = new Color(display, WpiTheme.SELECT_BG);
		  }
		  
		
	/**
	 * Component values are in red, green, blue order, each from 0 to 255.
	 */
	private static final RGB GOUCH_BLUE_RGB = new RGB(97, 158, 234);
	private static final RGB GOUCH_GREY_RGB = new RGB(109,109, 109);
	private static final RGB RECORDING_LIGHT_RED_RGB = new RGB(128,47,52);
	private static final RGB PALE_BROWN_RGB = new RGB(232,232,0);
	private static final RGB PALE_BLUE_RGB = new RGB(199,199,255);
	private static final RGB PALE_GREEN_RGB = new RGB(212,237,218);
	private static final RGB PALE_RED_RGB = new RGB(255,185,185);
	
}
