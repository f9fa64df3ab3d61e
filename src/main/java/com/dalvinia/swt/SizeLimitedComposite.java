/*
 * Caps the preferred size a layout sees: both computeSize overloads return the superclass result
 * clipped to the given maximum width and height.
 */
package com.dalvinia.swt;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class SizeLimitedComposite extends Composite
{
	public SizeLimitedComposite(Composite parent, int style, int max_width, int max_height)
    {
	    super(parent, style);
	    _max_width = max_width;
	    _max_height = max_height;
    }
	
	public Point computeSize(int wHint, int hHint)
	{
		Point size = super.computeSize(wHint, hHint);
		return limitSize(size);
	}
	
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		Point size = super.computeSize(wHint, hHint, changed);
		return limitSize(size);
	}
	
	private Point limitSize(Point size) {
		// A maximum of zero or less means no limit on that axis; with a maximum width of 200, a
		// computed 350 by 100 becomes 200 by 100.
		if (_max_width > 0 && _max_width < size.x)
			size.x = _max_width;
		if (_max_height > 0 && _max_height < size.y)
			size.y = _max_height;
		return size;
	}
	private int _max_width;
	private int _max_height;
}
