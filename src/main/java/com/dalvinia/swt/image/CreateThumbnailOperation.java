/*
 * Scales the source image to a fixed width and height using AWT, draws the result into an RGB
 * buffer, and converts it to an SWT image.
 */
package com.dalvinia.swt.image;

import com.dalvinia.swt.SwtUtils;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class CreateThumbnailOperation extends ImageOperation {

	public CreateThumbnailOperation(byte[] original, Display display, int width, int height) {
		super(original, display);
		_width = width;
		_height = height;
	}
	
	@Override
	public Image processImage() {
		BufferedImage image = getSourceAsBufferedImage ();
		// Area averaging is used only when the thumbnail is narrower than the source. For example,
		// an 800-pixel source scaled to 100 uses area averaging, while an upscale uses smooth
		// scaling.
		int mode = _width < image.getWidth (null) ? java.awt.Image.SCALE_AREA_AVERAGING : java.awt.Image.SCALE_SMOOTH;
		java.awt.Image awt_image = image.getScaledInstance(_width, _height, mode);
		// Both dimensions are fixed, so the aspect ratio is not kept. TYPE_INT_RGB has no alpha
		// channel.
		BufferedImage new_image = new BufferedImage (_width, _height, BufferedImage.TYPE_INT_RGB);
		new_image.getGraphics().drawImage (awt_image, 0, 0, null);
		ImageData imageData = SwtUtils.convertToSWT (new_image);
		return new Image (Display.getDefault(), imageData);
	}
	
	int _width;
	int _height;
}
