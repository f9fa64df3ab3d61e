package com.dalvinia.swt.image;

import com.webperfcenter.util.Debug;
import com.dalvinia.swt.SwtUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/** 
 * Abstracts the execution of operation on an image. This class handles
 * appropriate conversion of image types so subclasses can focus on the
 * specific mechanics of a particular operation. This class is strictly SWT
 * because it returns SWT images. If non-SWT work for an operation is needed
 * but the final image is still required to be SWT, factory methods can be used
 * to convert the AWT/Java images produced to SWT
 * 
 */
public abstract class ImageOperation {
		
	/**
	 * Create a new image operation. The source can be one of AWT BufferedImage, SWT Image,
	 * SWT ImageData or a raw byte[] source. The class implementation is responsible for
	 * converting the source to whichever format needed for the processing operation.
	 * 
	 * Keeping the source here allows this class to provide utility methods for converting
	 * between different image formats to reduce the amount of conversion boilerplate code
	 * needed in classes that subclass this one.
	 * 
	 * @param original The source image
	 * @param display The SWT display (usually the UI thread's current instance)
	 */
	protected ImageOperation (Object original, Display display) {
		// Both are required: conversions read _source and new SWT images are created on _display.
		if (original == null || display == null)
			throw new IllegalArgumentException ("Parameters cannot be null");
		_source = original;
		_display = display;
	}
	
	/**
	 * This listener, if set, will be called when the image operation has completed.
	 * 
	 * @param listener
	 */
	public void setListener (ImageOperationListener listener) {
		_listener = listener;
	}
	
	public ImageOperationListener getListener () {
		return _listener;
	}
	
	/**
	 * If the operation is complete, this method will return an SWT image of the
	 * processors result.
	 * @return
	 */
	public Image getResult () {
		return _result;
	}
	
	/**
	 * This method will return true if the operation is complete, whether or not it
	 * succeeded. Use isSuccess or check the result for null to determine success.
	 * @return
	 */
	public boolean isComplete () {
		// _success stays null until execute finishes, giving three states: not run, succeeded,
		// failed.
		if (_success != null)
			return true;
		return false;
	}
	
	/**
	 * Returns true if the operation was successful. Check the result against
	 * null to verify beyond this method's results.
	 * @see isComplete
	 * @return
	 */
	public boolean isSuccess () {
		return _success;
	}
	
	/**
	 * Execute the operation. Results should be handled in a listener.
	 */
	public void execute () {
		try {
			// A null from processImage still counts as success; only a thrown exception marks
			// failure and leaves _result unset.
			_result = processImage ();
			_success = true;
		}
		catch (Throwable t) {
			// Any Throwable, including errors, is logged and swallowed so a worker thread calling
			// this keeps running.
			_success = false;
			Debug.log.out ("ImageOperation.execute()", t);
		}
	}
	
	/**
	 * Handles the image conversion of the source image into a BufferedImage. Supported source
	 * image types include BufferedImage, byte[], SWT Image and SWT ImageData.
	 * @return An AWT BufferedImage of the source image, or null if the bytes could not be read.
	 */
	protected BufferedImage getSourceAsBufferedImage () {
		BufferedImage image;
		if (_source instanceof BufferedImage)
			image = (BufferedImage) _source;
		else if (_source instanceof byte[]) {
			try {
				// ImageIO.read also returns null, without throwing, when no reader recognizes the
				// bytes; byte sources are decoded again on every call.
				image = ImageIO.read(ImageIO.createImageInputStream(
						new ByteArrayInputStream((byte[])_source)));
			} catch (IOException e) {
				return null;
			}
		}
		else if (_source instanceof Image)
			image = SwtUtils.convertToAWT (((Image)_source).getImageData());
		else if (_source instanceof ImageData)
			image = SwtUtils.convertToAWT (((ImageData)_source));
		else
			throw new IllegalArgumentException ("Source image must be an AWT BufferedImage, SWT Image, SWT ImageData or byte[]");
		return image;
	}
	
	/**
	 * The SWT version of getSourceAsBufferedImage, this method converts 
	 * source to SWT ImageData.
	 * @see getSourceAsBufferedImage
	 * @return
	 */
	protected ImageData getSourceAsSwtImageData () {
		// Image and ImageData sources skip the AWT round trip.
		if (_source instanceof Image)
			return  ((Image)_source).getImageData ();
		if (_source instanceof ImageData)
			return (ImageData) _source;
		BufferedImage awt_image;
		if (_source instanceof BufferedImage)
			awt_image = (BufferedImage) _source;
		else if (_source instanceof byte[]) {
			try {
				awt_image = ImageIO.read(ImageIO.createImageInputStream(
						new ByteArrayInputStream((byte[])_source)));
			} catch (IOException e) {
				return null;
			}
		}
		else
			throw new IllegalArgumentException ("Source image must be an AWT BufferedImage, SWT Image, SWT ImageData or byte[]");
		return SwtUtils.convertToSWT (awt_image);
	}
	
	/**
	 * The SWT version of getSourceAsBufferedImage. This function
	 * is usually used to avoid the overhead of conversion an image twice
	 * @see getSourceAsBufferedImage
	 * @return
	 */
	protected Image getSourceAsSwtImage () {
		// An Image source is returned itself, so disposing the result disposes the caller's
		// original; other sources give a new Image on _display.
		if (_source instanceof Image)
			return (Image) _source;
		if (_source instanceof ImageData)
			return new Image (_display, (ImageData) _source);
		BufferedImage awt_image;
		if (_source instanceof BufferedImage)
			awt_image = (BufferedImage) _source;
		else if (_source instanceof byte[]) {
			try {
				awt_image = ImageIO.read(ImageIO.createImageInputStream(
						new ByteArrayInputStream((byte[])_source)));
			} catch (IOException e) {
				return null;
			}
		}
		else
			throw new IllegalArgumentException ("Source image must be an AWT BufferedImage, SWT Image, SWT ImageData or byte[]");
		// This new Image holds native resources and must be disposed by its owner.
		return new Image (_display, SwtUtils.convertToSWT (awt_image));
	}
	
	/**
	 * The actual code that manipulates the image. The base class handles data conversion
	 * and offers appropriately typed source images to subclasses. So subclasses
	 * need only worry about the image operation itself.
	 * 
	 * @return The processed image or null if the operation failed
	 */
	abstract public Image processImage () ;
		
	private ImageOperationListener _listener;
	/**
	 * Boxed so null can mean not yet executed.
	 */
	private Boolean _success = null;	
	protected Display _display;
	/**
	 * Any of BufferedImage, Image, ImageData or byte[]; other types fail only when a getSourceAs
	 * method runs.
	 */
	protected Object _source;
	private Image _result;	
}
