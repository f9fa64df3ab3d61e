/*
 * Lazily creates and keeps one small and one larger variant of the JFace default font, two points
 * below and above it, through a lazily created shared instance. Each font is built on
 * Display.getCurrent(), the display of the first calling thread, and nothing here disposes it.
 */
package com.dalvinia.swt;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class WPFontCache {


    public static WPFontCache getInstance() {
        if (_instance == null) {
            _instance = new WPFontCache();
        }
        return _instance;
    }


    public Font getSmallFont() {
        if (_small == null) {
            FontDescriptor fd = JFaceResources.getDefaultFontDescriptor();
            fd = fd.increaseHeight(-2);
            _small = fd.createFont(Display.getCurrent());
        }
        return _small;
    }


    public Font getLargerFont() {
        if (_larger == null) {
            FontDescriptor fd = JFaceResources.getDefaultFontDescriptor();
            fd = fd.increaseHeight(+2);
            _larger = fd.createFont(Display.getCurrent());
        }
        return _larger;
    }


    private Font _small = null;
    private Font _larger = null;
    private static WPFontCache _instance = null;
}
