package com.dalvinia.swt.image;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class CreateGrayscaleOperationTest
{
	/** Grays an image and keeps the source Image it was made from. */
	static class RecordingOperation extends CreateGrayscaleOperation
	{
		RecordingOperation(Object original, Display display)
		{
			super(original, display);
		}

		@Override
		protected Image getSourceAsSwtImage()
		{
			_swt_source = super.getSourceAsSwtImage();
			return _swt_source;
		}

		Image _swt_source;
	}

	/** The Image the operation makes from image data is released; an Image the caller passes in is not. */
	@Test
	void onlyTheIntermediateImageIsDisposed()
	{
		Display display = Display.getDefault();
		ImageData data = new ImageData(4, 4, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000));
		RecordingOperation from_data = new RecordingOperation(data, display);
		from_data.execute();
		assertTrue(from_data.isSuccess());
		assertTrue(from_data._swt_source.isDisposed());
		from_data.getResult().dispose();

		Image own = new Image(display, data);
		RecordingOperation from_image = new RecordingOperation(own, display);
		from_image.execute();
		assertTrue(from_image.isSuccess());
		assertFalse(own.isDisposed());
		from_image.getResult().dispose();
		own.dispose();
	}
}
