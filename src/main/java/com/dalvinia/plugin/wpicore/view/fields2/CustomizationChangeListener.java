/*
 * Callback interface notified with new customization data when customizations change.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

public interface CustomizationChangeListener {
	public void customizationChanged(final FieldViewerCustomizeData customizeData);
}
