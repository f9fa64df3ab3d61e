/*
 * Gives CHANGE kinds their own images from WPImageCache. A plain kind lookup returns a delta
 * image, and a decorated lookup returns a different cached image; every other kind falls through
 * to CompareConfiguration.
 */
package com.dalvinia.plugin.wpicore.compare.view;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.swt.graphics.Image;

/**
 * Compare configuration supplying specific images for changed elements.
 */
public class TransactionCompareConfig extends CompareConfiguration {

    @Override
    public Image getImage(final int kind) {
        if (kind == Differencer.CHANGE) {
            return getDeltaImage();
        }
        return super.getImage(kind);
    }

    private static Image getDeltaImage() {
        return WPImageCache.getInstance().getImage("delta.png");
    }

    @Override
    public Image getImage(final Image base, final int kind) {
        // The replacement image is returned as is, so the base is not decorated; a null base goes
        // to the superclass.
        if (kind == Differencer.CHANGE && base != null) {
            return WPImageCache.getInstance().getImage("formField-modified.png");
        }
        return super.getImage(base, kind);
    }    
}
