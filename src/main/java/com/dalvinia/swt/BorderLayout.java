/*
 * Positions up to five children of a composite. find picks the child for each region from its
 * layout data, and computeSize adds the regions' preferred sizes, gaps and insets to get the
 * composite's preferred size. layout carves the client area from the outside in: north and south
 * first at full width, then west and east in the height left between them, and the center in what
 * remains. Invisible region children take no space, though a center child is always sized.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out the children of a composite in five regions: NORTH and SOUTH take their preferred height across the
 * whole width, WEST and EAST their preferred width between them, CENTER the rest. A child's region is its layout
 * data (one of the constants); a child without one is CENTER. The insets are a margin around all regions.
 */
public class BorderLayout extends Layout {
	public static final Object NORTH = "NORTH";
	public static final Object SOUTH = "SOUTH";
	public static final Object EAST = "EAST";
	public static final Object WEST = "WEST";
	public static final Object CENTER = "CENTER";

	/**
	 * _hgap goes between west, center and east, _vgap between north, the middle row and south;
	 * only the vertical gap can be changed after construction.
	 */
	private final int _hgap;
	private int _vgap;
	private int _top, _left, _bottom, _right;

	public BorderLayout() {
		this(0, 0);
	}

	public BorderLayout(int hgap, int vgap) {
		_hgap = hgap;
		_vgap = vgap;
	}

	public void setVgap(int vgap) {
		_vgap = vgap;
	}

	/**
	 * The same margin left and right, and the same above and below.
	 */
	public void setInsets(int horizontal, int vertical) {
		setInsets(vertical, horizontal, vertical, horizontal);
	}

	public void setInsets(int top, int left, int bottom, int right) {
		_top = top;
		_left = left;
		_bottom = bottom;
		_right = right;
	}

	private static Control find(Composite composite, Object region) {
		Control found = null;
		for (Control child : composite.getChildren()) {
			Object data = child.getLayoutData();
			// Regions are matched by reference to the constants, and every child whose data is
			// none of the four edge constants, null included, counts as CENTER. The loop doesn't
			// stop at a match, so when several children match, the last one wins.
			if (data == region || (region == CENTER && !(data == NORTH || data == SOUTH || data == EAST || data == WEST)))
				found = child;
		}
		return found;
	}

	private static Point size(Control control, int whint, int hhint, boolean flush) {
		// A missing or invisible child counts as size 0, which also drops its gap.
		if (control == null || !control.getVisible())
			return new Point(0, 0);
		return control.computeSize(whint, hhint, flush);
	}

	@Override
	protected Point computeSize(Composite composite, int whint, int hhint, boolean flush) {
		// North and south are measured against the width hint so that wrapping content can grow in
		// height; the other regions use their natural size.
		Point n = size(find(composite, NORTH), whint, SWT.DEFAULT, flush);
		Point s = size(find(composite, SOUTH), whint, SWT.DEFAULT, flush);
		Point e = size(find(composite, EAST), SWT.DEFAULT, SWT.DEFAULT, flush);
		Point w = size(find(composite, WEST), SWT.DEFAULT, SWT.DEFAULT, flush);
		Point c = size(find(composite, CENTER), SWT.DEFAULT, SWT.DEFAULT, flush);
		// Example: west 50 wide, center 100, no east, hgap 5 gives 50 + 5 + 100 + 0 + 0 = 155.
		int middle_width = w.x + gap(w.x, _hgap) + c.x + gap(e.x, _hgap) + e.x;
		int width = Math.max(middle_width, Math.max(n.x, s.x));
		int height = n.y + gap(n.y, _vgap) + Math.max(c.y, Math.max(w.y, e.y)) + gap(s.y, _vgap) + s.y;
		width += _left + _right;
		height += _top + _bottom;
		// A given hint replaces the computed value whole, insets included.
		if (whint != SWT.DEFAULT)
			width = whint;
		if (hhint != SWT.DEFAULT)
			height = hhint;
		return new Point(width, height);
	}

	private static int gap(int size, int gap) {
		return size > 0 ? gap : 0;
	}

	@Override
	protected void layout(Composite composite, boolean flush) {
		Rectangle client = composite.getClientArea();
		// The insets shrink the client area, never below zero.
		Rectangle area = new Rectangle(client.x + _left, client.y + _top, Math.max(0, client.width - _left - _right), Math.max(0, client.height - _top - _bottom));
		int top = area.y;
		int bottom = area.y + area.height;
		int left = area.x;
		int right = area.x + area.width;
		Control north = find(composite, NORTH);
		if (north != null && north.getVisible()) {
			// The height is measured at the full inner width; the gap follows a visible north
			// child even if its height is 0.
			int h = north.computeSize(area.width, SWT.DEFAULT, flush).y;
			north.setBounds(left, top, area.width, h);
			top += h + _vgap;
		}
		Control south = find(composite, SOUTH);
		if (south != null && south.getVisible()) {
			int h = south.computeSize(area.width, SWT.DEFAULT, flush).y;
			south.setBounds(left, bottom - h, area.width, h);
			bottom -= h + _vgap;
		}
		// West and east share the height left between north and south.
		int height = Math.max(0, bottom - top);
		Control west = find(composite, WEST);
		if (west != null && west.getVisible()) {
			int w = west.computeSize(SWT.DEFAULT, height, flush).x;
			west.setBounds(left, top, w, height);
			left += w + _hgap;
		}
		Control east = find(composite, EAST);
		if (east != null && east.getVisible()) {
			int w = east.computeSize(SWT.DEFAULT, height, flush).x;
			east.setBounds(right - w, top, w, height);
			right -= w + _hgap;
		}
		Control center = find(composite, CENTER);
		// The center gets whatever rectangle remains, even when it is invisible or empty.
		if (center != null)
			center.setBounds(left, top, Math.max(0, right - left), height);
	}
}
