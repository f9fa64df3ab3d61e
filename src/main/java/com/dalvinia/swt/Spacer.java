/*
 * Empty canvas that reserves space: getSize and both computeSize overloads report a stored size
 * and ignore hints, and the setSize overloads only replace that stored size.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class Spacer extends Canvas
{
	private Point _size;

	/**
	 * The width and height given here are what layouts receive until setSize replaces them.
	 */
	public Spacer(Composite composite, int width, int height)
	{
		super(composite, SWT.NONE);
		_size = new Point(width, height);
	}
	
	@Override
	public Point getSize() {
		return _size;
	}
	
	@Override
	public void setSize(Point size)
	{
		_size = size;
	}
	
	@Override
	public void setSize(int width, int height)
	{
		_size = new Point(width, height);
	}
	
	@Override
	public Point computeSize(int widthHint, int heightHint) {
		return _size;
	}
	
	@Override
	public Point computeSize(int widthHint, int heightHint, boolean changed) {
		return _size;
	}
}
