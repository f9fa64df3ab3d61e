package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** This class exists in order to fit an object representing a size onto
 *  the current display bounds. */

public class CoordinateLocator {
	private static CoordinateLocator 		_instance;
	CoordinateLocator() {
	}
	static public CoordinateLocator getInstance() {
		if (_instance == null) {
			_instance = new CoordinateLocator();
		}
		return _instance;
	}
	/** Given a size, and location.  Calculate an offset from the mouse such that the 
	 *  used area is minimized.
	 *  @param size the size of the object to be plotted
	 *  @param location the location that the mouse was clicked
	 *  */
	public Point fitToDisplay(Point size, Point location, Control control) {
		// Display.getCurrent() is null off the SWT UI thread, so this method must be called on the
		// UI thread.
		Rectangle rect = Display.getCurrent().getBounds();
		Point mouseloc = control.toDisplay(location);

		int xdisplayStart	= mouseloc.x;
		int xdisplayEnd	= mouseloc.x + size.x;
		int ydisplayStart	= mouseloc.y;
		int ydisplayEnd	= mouseloc.y + size.y;
		int x		= xdisplayStart;
		int y		= ydisplayStart;

		if (_debug_progress) {
			Debug.log.out("Coordinate Locator.fitToDisplay() - Starting x,y: Ending x,y "+xdisplayStart+","+ydisplayStart+" : "+xdisplayEnd+","+ydisplayEnd);
		}

		// fix x offset first
		if (size.x > rect.width) {
			/* object is wider than the dispaly */
			x = 0;	
		} else if (xdisplayEnd < rect.width) {
			/* will fit */
		} else if (xdisplayEnd > rect.width) {
			/* it overflows right edge of the display */
			int moveLeft = xdisplayEnd - rect.width;
			// Shifts left just enough to end at the display's right edge; e.g. width 1920, click x
			// 1800, size.x 300 gives end 2100, moveLeft 180, x 1620.
			x = mouseloc.x - moveLeft;
		}

		// The object is always placed above the click point and clamped to the top; e.g. click y
		// 100, height 300 gives -200, then 0.
		if (size.y > rect.height) {
			/* object is taller than the display */
			y = 0;
		} else {
			/* branch 1, use the y offset - size.y */
			y = ydisplayStart - size.y;
			if (y < 0) {
				y = 0;
			}
		}
		if (_debug_progress) {
			Debug.log.out("CoordinateLocator.fitToDisplay(): x,y "+x+" "+y);
		}
		return new Point(x,y);
	}
	public static boolean 					_debug_progress	= DebugProperties.getDebugState("CoordinateLocator.progress");
}
