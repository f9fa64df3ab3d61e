/*
 * Canvas that paints a source image stretched to a set display size, caching the scaled copy. Both
 * setters drop the cached copy, so the next paint rebuilds it at the current size. On dispose the
 * panel disposes both the source and the cached image, so it owns the image passed in.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ImagePanel extends Canvas
{
	public ImagePanel(Composite parent, int style)
	{
		super(parent, style);
		this.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				ImagePanel.this.paintControl(e);
			}
		});
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (_source_image != null) 
					_source_image.dispose();
				if (_scaled_image != null) 
					  _scaled_image.dispose();
			}
		});
	}
	public void setSourceImage(Image image)
	{
		_source_image = image;
		if (_scaled_image != null)
		{
			_scaled_image.dispose();
			_scaled_image = null;
		}
	}
	public void setDisplaySize(Point size)
	{
		_size = size;
		if (_scaled_image != null) 
		{
	      _scaled_image.dispose();
	      _scaled_image = null;
		}
	}
	/**
	 * Preferred size is whatever setDisplaySize last gave, ignoring the hints; it is (0,0) until
	 * then.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		return _size;
	}
	private void paintControl(PaintEvent e)
	{
		if (_source_image == null)
			return;
	    GC gc = e.gc;
	    // Only the damaged region is copied, at the same coordinates in source and destination,
	    // because the cached copy is already at display size.
	    gc.drawImage(getScaledImage(), e.x, e.y, e.width, e.height, e.x, e.y, e.width, e.height);
	}
	private Image getScaledImage()
	{
		if (_scaled_image == null)
		{
			_scaled_image = new Image(this.getDisplay(), _size.x, _size.y);
			// Draws the whole source into a _size.x by _size.y image; for example, a 200x100
			// source with size (50,50) is squashed to 50x50. The GC is disposed at once because
			// only the image is kept.
			GC gc = new GC(_scaled_image);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(_source_image,
					0,
					0,
					_source_image.getBounds().width,
					_source_image.getBounds().height,
					0,
					0,
					_size.x,
					_size.y);
			gc.dispose();
		}
		return _scaled_image;
	}
    private Image _source_image = null;
    private Image _scaled_image = null;
    private Point _size = INVISIBLE;
    private static final Point INVISIBLE = new Point(0,0);
}
