/*
 * Converts an AWT BufferedImage into SWT ImageData for direct colour models (separate channel
 * masks) and indexed colour models (palette). A caller can pass an existing ImageData to reuse. It
 * is kept only if its size, palette and depth all match the source; otherwise a new one is built.
 * Alpha can either be copied per pixel or blended into the colour toward white. Any other colour
 * model returns null.
 */
package com.dalvinia.plugin.wpicore.image;

import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public abstract class ImageConverter {

	public static ImageData convertToSWT(BufferedImage bufferedImage, ImageData data, boolean premultiply_alphas) {
		  // A size mismatch discards the reuse target before any palette check.
		  if (data != null && (data.width != bufferedImage.getWidth() || data.height != bufferedImage.getHeight())) {
			  data = null;
		  }
		  if (bufferedImage.getColorModel() instanceof DirectColorModel) {
			  DirectColorModel colorModel = (DirectColorModel)bufferedImage.getColorModel();
			  PaletteData palette = null;
			  if (data != null) {
			  	palette = data.palette;
			  }
			  // A reused direct palette must have the same three masks as the AWT model; otherwise
			  // both the data and the palette are rebuilt from the model's masks.
			  if (palette == null || !palette.isDirect || palette.redMask != colorModel.getRedMask() ||
			  		palette.greenMask != colorModel.getGreenMask() || palette.blueMask != colorModel.getBlueMask()) {
			  	data = null;
			  	palette = new PaletteData(colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());
			  }
			  if (data == null || data.depth != colorModel.getPixelSize()) {
			  	data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);
			  }
			  WritableRaster raster = bufferedImage.getRaster();
			  // Slot 3 is preset to 255 because getPixel fills only as many slots as the raster
			  // has bands, so a three-band image reads as fully opaque.
			  int[] pixelArray = new int[4];
			  pixelArray[3] = 255;
			  for (int y = 0; y < data.height; y++) {
			  	for (int x = 0; x < data.width; x++) {
			  		raster.getPixel(x, y, pixelArray);
			  		// Blending formula c*a/255 + (255-a) composes the colour over white, e.g. red
			  		// 200 at alpha 128 gives 25600/255 = 100, plus 127, so 227; with premultiply
			  		// off a is 255 and each channel stays unchanged.
			  		int premultiply_alpha = premultiply_alphas ? pixelArray[3] : 255;
			  		pixelArray[0] = (pixelArray[0] * premultiply_alpha / 255) + (255-premultiply_alpha);
			  		pixelArray[1] = (pixelArray[1] * premultiply_alpha / 255)  + (255-premultiply_alpha);
			  		pixelArray[2] = (pixelArray[2] * premultiply_alpha / 255)  + (255-premultiply_alpha);
			  		// Each 8-bit channel is moved into its mask position using the palette's
			  		// shift, where a negative shift moves left; for mask 0xFF0000 the shift is
			  		// -16, so 227 lands in bits 16–23.
			  		int pixel1 = performShift(pixelArray[0], palette.redShift) |
			  				performShift(pixelArray[1], palette.greenShift) |
			  				performShift(pixelArray[2], palette.blueShift);
			  		data.setPixel(x, y, pixel1);
			  		if( !premultiply_alphas ){
			  			// Per-pixel alpha is stored only when it was not already blended into the
			  			// colour above.
			  			data.setAlpha(x, y, pixelArray[3]);
			  		}
			  	}
			  }

			  return data;
		  }
		  // For indexed images the AWT colour map becomes an SWT RGB palette, and raw pixel
		  // indices are copied unchanged.
		  if (bufferedImage.getColorModel() instanceof IndexColorModel) {
			IndexColorModel colorModel = (IndexColorModel)bufferedImage.getColorModel();
			int size = colorModel.getMapSize();
			byte[] reds = new byte[size];
			byte[] greens = new byte[size];
			byte[] blues = new byte[size];
			colorModel.getReds(reds);
			colorModel.getGreens(greens);
			colorModel.getBlues(blues);
		  	RGB[] rgbs = new RGB[size];
		  	for (int i = 0; i < rgbs.length; i++) {
		  		// Java bytes are signed, so masking with 0xFF turns byte -1 into 255 rather than
		  		// -1.
		  		rgbs[i] = new RGB(reds[i] & 0xFF, greens[i] & 0xFF, blues[i] & 0xFF);
		  	}
		  	reds = greens = blues = null;
		  	PaletteData palette = null;
		  	if (data != null) {
		  		palette = data.palette;
		  	}
		  	// A reused indexed palette must hold exactly the same RGB entries in the same order.
		  	if (palette == null || palette.isDirect || !Arrays.equals(palette.getRGBs(),rgbs)) {
		  		data = null;
		  		palette = new PaletteData(rgbs);
		  	}
		  	if (data == null || data.depth != colorModel.getPixelSize()) {
		  		data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);
		  	}
		  	// getTransparentPixel returns -1 when the map has no transparent entry, matching SWT's
		  	// -1 for no transparent pixel.
		  	data.transparentPixel = colorModel.getTransparentPixel();
		  	WritableRaster raster = bufferedImage.getRaster();
		  	int[] pixelArray = new int[1];
		  	for (int y = 0; y < data.height; y++) {
		  		for (int x = 0; x < data.width; x++) {
		  			raster.getPixel(x, y, pixelArray);
		  			data.setPixel(x, y, pixelArray[0]);
		  		}
		  	}
		  	return data;
		  }
		  return null;
	}

	/**
	 * A positive shift moves right and a negative one moves left by its magnitude; zero falls to
	 * the left shift by 0 and leaves the value unchanged.
	 */
	private static int performShift(int value, int shift) {
		if (shift > 0) {
			value >>= shift;
		} else {
			value <<= -shift;
		}
		return value;
	}
}
