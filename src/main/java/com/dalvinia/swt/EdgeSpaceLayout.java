package com.dalvinia.swt;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class EdgeSpaceLayout extends Layout {
	/** This layout positions the first and only child object, as defined by the edge
	 * values.  This object must only contain 1 child.  If left, top =0, layout works like default.
	 * right,bottom =0, this object draws to the composites right,bottom edge. */
	public EdgeSpaceLayout(int left, int right, int top, int bottom) {
		_left				= left;
		_right				= right;
		_top				= top;
		_bottom				= bottom;
	}
	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flush) {
		// Only the first child is sized. A composite with no children throws here.
		Control child		= composite.getChildren()[0];
		Point size			= child.computeSize(wHint, hHint, flush);
		return new Point(size.x + _left + _right, size.y + _top + _bottom);
	}

	@Override
	protected void layout(Composite composite, boolean flush) {
		Control child		= composite.getChildren()[0];
		Rectangle client	= composite.getClientArea();
		// Sizes are not clamped, so a client area smaller than the margins gives a negative size.
		// For example, width 100 with left 10 and right 20 gives a child width of 70.
		int width			= client.width - _left - _right;
		int height			= client.height - _top - _bottom;
		child.setBounds(_left, _top, width, height);
	}
	private int 		_left;
	private int 		_right;
	private int 		_top;
	private int 		_bottom;
}
