/*
 * Collects stateless helpers: listener and enablement operations that walk a control tree,
 * rectangle arithmetic that keeps bounds inside an area or centres them, monitor selection for a
 * rectangle, and pixel-by-pixel conversion between SWT ImageData and AWT BufferedImage.
 */
package com.dalvinia.swt;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Widget;

import com.dalvinia.util.ListenerManager;

/**
 * Static helpers for SWT widgets, geometry and images.
 */
public class SwtUtils {
	private SwtUtils() {
	}

	/**
	 * Adds the listener to the manager and removes it again when the widget is disposed.
	 */
	public static <L> void registerListenerUntilDisposed(Widget widget, final ListenerManager<? super L> manager, final L listener) {
		manager.addListener(listener);
		// The dispose listener keeps the manager from holding the listener after the widget is
		// gone.
		widget.addDisposeListener(e -> manager.removeListener(listener));
	}

	public static void setEnabledRecursive(Control control, boolean enabled) {
		if (control == null || control.isDisposed())
			return;
		// Children are changed before their parent; null or disposed controls are skipped.
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				setEnabledRecursive(child, enabled);
		control.setEnabled(enabled);
	}

	public static void addListenerRecursive(Control control, int event_type, Listener listener) {
		// Only the children present now get the listener; children added later don't.
		control.addListener(event_type, listener);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				addListenerRecursive(child, event_type, listener);
	}

	public static void disposeAll(Widget[] widgets) {
		for (Widget widget : widgets)
			if (widget != null && !widget.isDisposed())
				widget.dispose();
	}

	/**
	 * A new font like the given one, its height changed by delta points. The caller disposes it.
	 */
	public static Font getLargerFont(Font font, int delta, Display display) {
		FontData[] data = font.getFontData();
		for (FontData fd : data)
			fd.setHeight(Math.max(1, fd.getHeight() + delta));
		return new Font(display, data);
	}

	/**
	 * Moves and, if it doesn't fit, shrinks the rectangle horizontally to lie within [x, x+width).
	 */
	public static void lateralConstrain(Rectangle bounds, int x, int width) {
		// Shrinking comes first so that the later moves can fit the rectangle. Example: x 90,
		// width 30 within [0, 100): the width stays 30, the right edge 120 passes 100, so x
		// becomes 70.
		if (bounds.width > width)
			bounds.width = width;
		if (bounds.x + bounds.width > x + width)
			bounds.x = x + width - bounds.width;
		if (bounds.x < x)
			bounds.x = x;
	}

	/**
	 * Moves and, if it doesn't fit, shrinks the rectangle vertically to lie within [y, y+height).
	 */
	public static void verticalConstrain(Rectangle bounds, int y, int height) {
		if (bounds.height > height)
			bounds.height = height;
		if (bounds.y + bounds.height > y + height)
			bounds.y = y + height - bounds.height;
		if (bounds.y < y)
			bounds.y = y;
	}

	public static void constrainToBounds(Rectangle bounds, Rectangle limits) {
		lateralConstrain(bounds, limits.x, limits.width);
		verticalConstrain(bounds, limits.y, limits.height);
	}

	public static Rectangle toDisplayBounds(Control control) {
		Rectangle bounds = control.getBounds();
		// The bounds are relative to the parent, so the parent's toDisplay turns them into display
		// coordinates; a control without a parent is taken as already in them.
		Point origin = control.getParent() != null ? control.getParent().toDisplay(bounds.x, bounds.y) : new Point(bounds.x, bounds.y);
		return new Rectangle(origin.x, origin.y, bounds.width, bounds.height);
	}

	/**
	 * A rectangle of the given size centred on the given one.
	 */
	public static Rectangle centerOn(Point size, Rectangle on) {
		// Integer division rounds toward zero; a size larger than the rectangle gives a negative
		// offset, so it overhangs both sides about equally.
		return new Rectangle(on.x + (on.width - size.x) / 2, on.y + (on.height - size.y) / 2, size.x, size.y);
	}

	/**
	 * The client area of the monitor that holds the largest part of the rectangle (the primary one if none does).
	 */
	public static Rectangle getBestScreenBounds(Display display, Rectangle rect) {
		Rectangle best = display.getPrimaryMonitor().getClientArea();
		// Starting below zero lets the first monitor win even with no overlap, so the primary
		// monitor's area is kept only when the display lists no monitors; on equal overlap the
		// earlier monitor stays.
		int best_area = -1;
		for (Monitor monitor : display.getMonitors()) {
			Rectangle overlap = monitor.getClientArea().intersection(rect);
			int area = overlap.width * overlap.height;
			if (area > best_area) {
				best_area = area;
				best = monitor.getClientArea();
			}
		}
		return best;
	}

	public static BufferedImage convertToAWT(ImageData data) {
		// Alpha is kept when the data has per-pixel alpha or a transparent pixel; otherwise the
		// result is a plain RGB image.
		BufferedImage image = new BufferedImage(data.width, data.height, data.alphaData != null || data.transparentPixel != -1 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		PaletteData palette = data.palette;
		ImageData mask = data.transparentPixel != -1 ? data.getTransparencyMask() : null;
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				// The palette resolves both indexed and direct pixels to RGB.
				RGB rgb = palette.getRGB(data.getPixel(x, y));
				int alpha = 255;
				// Per-pixel alpha wins over the transparency mask, where a mask pixel of 0 means
				// fully transparent.
				if (data.alphaData != null)
					alpha = data.getAlpha(x, y);
				else if (mask != null && mask.getPixel(x, y) == 0)
					alpha = 0;
				image.setRGB(x, y, (alpha << 24) | (rgb.red << 16) | (rgb.green << 8) | rgb.blue);
			}
		}
		return image;
	}

	public static ImageData convertToSWT(BufferedImage image) {
		// A direct 24-bit palette with red, green and blue in the high, middle and low bytes,
		// matching the packing of AWT's RGB values, so pixels copy without conversion.
		PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData data = new ImageData(image.getWidth(), image.getHeight(), 24, palette);
		boolean has_alpha = image.getColorModel().hasAlpha();
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				int argb = image.getRGB(x, y);
				data.setPixel(x, y, argb & 0xFFFFFF);
				// Example: argb 0x80FF0000 stores pixel 0xFF0000 and alpha 0x80; images without
				// alpha get no alpha data.
				if (has_alpha)
					data.setAlpha(x, y, (argb >>> 24) & 0xFF);
			}
		}
		return data;
	}
}
