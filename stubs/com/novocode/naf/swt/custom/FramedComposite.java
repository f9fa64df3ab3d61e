// Stand-in for NAF's FramedComposite (com.novocode.naf, not served by a registry): only the members this plug-in calls.
package com.novocode.naf.swt.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A composite that draws a shadow frame (SWT.SHADOW_IN, SHADOW_OUT, SHADOW_ETCHED_IN or
 * SHADOW_ETCHED_OUT, given in its style) around its children.
 */
public class FramedComposite extends Composite {

	private static final int FRAME_WIDTH = 2;

	public FramedComposite(Composite parent, int style) {
		super(parent, style & ~(SWT.SHADOW_IN | SWT.SHADOW_OUT | SWT.SHADOW_ETCHED_IN | SWT.SHADOW_ETCHED_OUT));
		_shadow = style & (SWT.SHADOW_IN | SWT.SHADOW_OUT | SWT.SHADOW_ETCHED_IN | SWT.SHADOW_ETCHED_OUT);
		addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				Rectangle area = FramedComposite.super.getClientArea();
				drawShadow(event.gc, getDisplay(), area.x, area.y, area.width, area.height, _shadow);
			}
		});
	}

	/**
	 * The area inside the frame, where the layout puts the children.
	 */
	@Override
	public Rectangle getClientArea() {
		Rectangle area = super.getClientArea();
		return new Rectangle(area.x + FRAME_WIDTH, area.y + FRAME_WIDTH, Math.max(0, area.width - 2 * FRAME_WIDTH), Math.max(0, area.height - 2 * FRAME_WIDTH));
	}

	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		Rectangle trim = super.computeTrim(x, y, width, height);
		return new Rectangle(trim.x - FRAME_WIDTH, trim.y - FRAME_WIDTH, trim.width + 2 * FRAME_WIDTH, trim.height + 2 * FRAME_WIDTH);
	}

	/**
	 * Draws a two pixel frame of the shadow style just inside the rectangle; SWT.NONE draws
	 * nothing.
	 */
	static void drawShadow(GC gc, Display display, int x, int y, int width, int height, int shadow) {
		if (shadow == SWT.NONE || width < 2 || height < 2) {
			return;
		}
		Color dark = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
		Color light = display.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
		boolean in = (shadow & (SWT.SHADOW_IN | SWT.SHADOW_ETCHED_IN)) != 0;
		Color outer_top_left = in ? dark : light;
		Color outer_bottom_right = in ? light : dark;
		boolean etched = (shadow & (SWT.SHADOW_ETCHED_IN | SWT.SHADOW_ETCHED_OUT)) != 0;
		drawBevel(gc, x, y, width, height, outer_top_left, outer_bottom_right);
		if (etched) {
			drawBevel(gc, x + 1, y + 1, width - 2, height - 2, outer_bottom_right, outer_top_left);
		}
		else {
			drawBevel(gc, x + 1, y + 1, width - 2, height - 2, outer_top_left, outer_bottom_right);
		}
	}

	private static void drawBevel(GC gc, int x, int y, int width, int height, Color top_left, Color bottom_right) {
		gc.setForeground(top_left);
		gc.drawLine(x, y, x + width - 1, y);
		gc.drawLine(x, y, x, y + height - 1);
		gc.setForeground(bottom_right);
		gc.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		gc.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}

	private final int _shadow;
}
