// Stand-in for the workbench's internal OverlayIcon (org.eclipse.ui.internal, not in the served
// org.eclipse.ui.workbench): only the members this plug-in calls.
package org.eclipse.ui.internal;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * An image of the given size: the base image with the overlay drawn on top of it, in its
 * bottom right corner.
 */
public class OverlayIcon extends CompositeImageDescriptor {

	public OverlayIcon(ImageDescriptor base, ImageDescriptor overlay, Point size) {
		_base = base;
		_overlay = overlay;
		_size = size;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		ImageData base = _base.getImageData(100);
		if (base != null) {
			drawImage(base, 0, 0);
		}
		ImageData overlay = _overlay.getImageData(100);
		if (overlay != null) {
			drawImage(overlay, width - overlay.width, height - overlay.height);
		}
	}

	@Override
	protected Point getSize() {
		return _size;
	}

	private final ImageDescriptor _base;
	private final ImageDescriptor _overlay;
	private final Point _size;
}
