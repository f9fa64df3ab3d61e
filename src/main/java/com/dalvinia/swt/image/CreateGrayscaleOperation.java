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
		return new Image (Display.getDefault (), image, SWT.IMAGE_GRAY);
	}
}
