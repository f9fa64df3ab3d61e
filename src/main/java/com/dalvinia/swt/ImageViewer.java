/*
 * Displays one image on a canvas inside a scrolled composite. setImageData replaces the image and
 * sizes the canvas to it, which lets the scrolled composite add scroll bars, and the canvas's
 * paint listener draws the image at the top left. The current image is disposed before a new one
 * is made and when the viewer itself is disposed.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows an image at its own size, with scroll bars when it is larger than the viewer. The viewer
 * owns the image it makes and disposes it with itself or when another image is set.
 */
public class ImageViewer extends ScrolledComposite
{
	public ImageViewer(Composite parent)
	{
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		_canvas = new Canvas(this, SWT.NONE);
		_canvas.addPaintListener(new PaintListener()
		{
			@Override
			public void paintControl(PaintEvent e)
			{
				if (_image != null && !_image.isDisposed())
					e.gc.drawImage(_image, 0, 0);
			}
		});
		setContent(_canvas);
		addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				disposeImage();
			}
		});
	}

	public void setImageData(ImageData data)
	{
		disposeImage();
		_image = new Image(getDisplay(), data);
		// The canvas size equals the image size, so the scrolled area matches the picture exactly.
		_canvas.setSize(data.width, data.height);
		_canvas.redraw();
	}

	private void disposeImage()
	{
		if (_image != null)
		{
			_image.dispose();
			_image = null;
		}
	}

	private final Canvas _canvas;
	private Image _image;
}
