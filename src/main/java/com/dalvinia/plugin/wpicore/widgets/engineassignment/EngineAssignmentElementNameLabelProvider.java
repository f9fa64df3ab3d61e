/*
 * Supplies the name cell for engine assignment rows. The text is the selection's own name, and
 * rows whose selection is missing get the workbench's shared error icon; other elements get null
 * text and the superclass image.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.dalvinia.jface.viewers.SimpleCellLabelProvider;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

class EngineAssignmentElementNameLabelProvider extends SimpleCellLabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof AbstractEngineAssignmentSelection) {
			return ((AbstractEngineAssignmentSelection)element).getName();
		} else {
			return null;
		}
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof AbstractEngineAssignmentSelection) {
			AbstractEngineAssignmentSelection aeas = (AbstractEngineAssignmentSelection)element;
			// Only missing selections get the error icon; everything else falls through to the
			// superclass image.
			if (aeas.isMissing()) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
			}
		}
		return super.getImage(element);
	}
	
}
