/*
 * Composite image descriptor that paints a base image and then an overlay image on top of it. The
 * overlay is offset by a fraction of the free space along both axes: 0 puts it at the top-left,
 * 0.5 centres it and 1 puts it at the bottom-right. The composite's size comes from the base
 * image, measured once and remembered.
 */
package com.dalvinia.plugin.wpicore.image;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.PlatformUI;

public class ImageOverlay extends CompositeImageDescriptor{

	public static ImageOverlay createWarningOverlay(ImageDescriptor base_image){
		// Centres the display's system warning icon over the base image.
		return new ImageOverlay(base_image, ImageDescriptor.createFromImage(PlatformUI.getWorkbench().getDisplay().getSystemImage(SWT.ICON_WARNING)), 0.5, 2);
	}

	public static ImageOverlay createCornerOverlay(ImageDescriptor base_image, ImageDescriptor icon){
		// Position 1 pushes the icon into the bottom-right corner.
		return new ImageOverlay(base_image, icon, 1, 0);
	}

	public ImageOverlay(ImageDescriptor base_image, ImageDescriptor overlay, double position, int base_image_flags ){
		_base_image = base_image;
		_overlay_image = overlay;
		_position = position;
		_base_image_flags = base_image_flags;
	}

	@Override
	public Point getSize() {
		// The size is measured lazily from a temporary Image, which is disposed right away; later
		// calls reuse _size.
		if( _size == null ){
			Image i = _base_image.createImage();
			_size = new Point(i.getBounds().width, i.getBounds().height);
			i.dispose();
		}
		return _size;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		// Both Images are created only to be read here and are disposed in the finally block even
		// if drawing throws.
		Image base = _base_image.createImage();
		Image overlay = _overlay_image.createImage();
		try{
			Rectangle overlay_bounds = overlay.getBounds();
			ImageData base_image_data = base.getImageData();
			drawImage(base_image_data, 0, 0);

			// The offset is the free space times _position, e.g. a 32-pixel base, a 16-pixel
			// overlay and 0.5 give (32-16)*0.5 = 8; an overlay larger than the base gets a
			// negative offset.
			drawImage(_overlay_image.getImageData(), (int)((width-overlay_bounds.width) * _position), (int)((height-overlay_bounds.height)*_position));

		}finally{
			base.dispose();
			overlay.dispose();
		}

	}

	private final ImageDescriptor _base_image;
	private final ImageDescriptor _overlay_image;
	private Point _size;
	private final double _position;
	private final int _base_image_flags;

}
