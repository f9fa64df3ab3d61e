/*
 * Produces an SWT image of the platform's file icon for a given File and caches it per File in a
 * static map. The icon is fetched through Swing and painted into an AWT BufferedImage, which
 * ImageConverter turns into SWT ImageData. That data becomes an Image on the workbench display. A
 * file whose icon was loaded once is served from the map without touching Swing again.
 */
package com.dalvinia.plugin.wpicore.image;

import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.PlatformUI;

public class FileSystemImages {

	/**
	 * Wraps the cached Image, so every descriptor for the same File shares one underlying Image; a
	 * null from a failed lookup is passed straight through.
	 */
	public static ImageDescriptor getFileSystemImageDescriptor(File path){
		return ImageDescriptor.createFromImage(getFileSystemImage(path));
	}

	public static Image getFileSystemImage(File path){
		try{
			// Lookup uses File equality, and only successful results are stored, so a failed file
			// is retried on the next call.
			if( FILESYSTEM_IMAGES.containsKey(path) ){
				return FILESYSTEM_IMAGES.get(path);
			}else{
				BufferedImage buffered_image = null;
				// The isOSX branch asks JFileChooser for the icon and paints it into an image
				// matching the default screen configuration; the other branch uses
				// FileSystemView's system icon.
				if( SystemFactory.getInstance().getSystem().isOSX() ) {
					JFileChooser chooser = new JFileChooser();

					Icon i = chooser.getIcon(path);

					int w = i.getIconWidth();
					int h = i.getIconHeight();

					final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					final GraphicsDevice gd = ge.getDefaultScreenDevice();
					final GraphicsConfiguration gc = gd.getDefaultConfiguration();

					// createCompatibleImage(w, h) yields an opaque image, so the converter later
					// reads every pixel of this branch with alpha 255.
					buffered_image = gc.createCompatibleImage(w, h);
					Graphics2D g = buffered_image.createGraphics();
					i.paintIcon(null, g, 0, 0);
					g.dispose();
				}else{
					// The cast expects an ImageIcon; any other Icon type throws
					// ClassCastException, which the catch below turns into a null result.
					ImageIcon icon = (ImageIcon)FileSystemView.getFileSystemView().getSystemIcon(path);
					java.awt.Image image = icon.getImage();
					// TYPE_INT_ARGB keeps the icon's transparency through to the conversion step.
					buffered_image = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = buffered_image.createGraphics();
					g.drawImage(image, 0, 0, null);
					g.dispose();
				}

				// null means build a fresh ImageData; false keeps alpha per pixel instead of
				// blending colours toward white.
				ImageData result_data = ImageConverter.convertToSWT(buffered_image, null, false);
				Image result = new Image(PlatformUI.getWorkbench().getDisplay(), result_data);
				FILESYSTEM_IMAGES.put(path, result);
				return result;
			}
		}catch(Exception e){
			Debug.log.out("Error getting filesystem image -", e);
			return null;
		}
	}
	private static final HashMap<File, Image> FILESYSTEM_IMAGES = new HashMap<File, Image>();
}
