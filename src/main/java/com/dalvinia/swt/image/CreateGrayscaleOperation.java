package com.dalvinia.swt.image;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CreateGrayscaleOperation extends ImageOperation {

	public CreateGrayscaleOperation(Object original, Display display) {
		super(original, display);
	}
	
	@Override
	public Image processImage() {
		Image image = getSourceAsSwtImage();
		// Builds a separate gray copy; the caller owns the returned Image and must dispose it.
		Image gray = new Image (Display.getDefault (), image, SWT.IMAGE_GRAY);
		// The intermediate Image made from a non-Image source is this operation's to release; an
		// Image source belongs to the caller.
		if (image != _source)
			image.dispose ();
		return gray;
	}
}
