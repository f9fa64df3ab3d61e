package com.dalvinia.swt;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

/**
 * <p>Helper class for working with SWT fonts.</p>
 *
 */
public class FontHelper {
    
	private static final String INTER_VARIABLE = "Inter Variable";
    private static final int TABLE_FONT_SIZE = 11;
    
    /**
     * <p>Apply preferred table font to a table.</p>
     * 
     * @param table The table to apply the font to.
     */
    public static void applyTableFont(Table table) {
        // Null or disposed widgets are skipped, since setFont on a disposed widget throws.
        if (table == null || table.isDisposed()) return;
        
        Font font = getTableFont(table.getDisplay());
        if (font != null) {
            table.setFont(font);
        }
    }
    
    /**
     * <p>Apply preferred table font to a tree.</p>
     * 
     * @param tree The tree to apply the font to.
     */
    public static void applyTableFont(Tree tree) {
        if (tree == null || tree.isDisposed()) return;
        
        Font font = getTableFont(tree.getDisplay());
        if (font != null) {
            tree.setFont(font);
        }
    }
    
    /**
     * The font is created once under a fixed registry key and reused on every later call. The
     * JFace registry owns the Font, so callers must not dispose it.
     */
    private static Font getTableFont(Display display) {
        final String fontKey = "com.dalvinia.TABLE_FONT";
        
        // Check if font already exists in registry
        if (JFaceResources.getFontRegistry().hasValueFor(fontKey)) {
            return JFaceResources.getFontRegistry().get(fontKey);
        }
        
        // Create font data for the preferred font
        FontData[] fontData = new FontData[] {
            new FontData(INTER_VARIABLE, TABLE_FONT_SIZE, SWT.NORMAL)
        };
        
        // Register the font
        JFaceResources.getFontRegistry().put(fontKey, fontData);
        
        return JFaceResources.getFontRegistry().get(fontKey);
    }
}
