/*
 * For each element, supplies rows of tags (outer list top to bottom, inner left to right) and an
 * optional icon, where null means none.
 */
package com.dalvinia.plugin.wpicore.jface;

import org.eclipse.swt.graphics.Image;

public interface IColorfulTagLabelProvider{

	java.util.List<java.util.List<ColorfulTag>> getColorfulTags(Object element);
	Image getIcon(Object element);
}
