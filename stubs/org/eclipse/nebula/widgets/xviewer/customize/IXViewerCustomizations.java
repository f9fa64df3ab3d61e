// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.util.XViewerException;

/**
 * Where the saved customizations of one viewer namespace are kept.
 */
public interface IXViewerCustomizations {

	public void saveCustomization(CustomizeData custom_data) throws Exception;

	public void deleteCustomization(CustomizeData custom_data) throws Exception;

	public List<CustomizeData> getSavedCustDatas() throws XViewerException;

	/**
	 * The customization the user chose to start with, or null.
	 */
	public CustomizeData getUserDefaultCustData() throws XViewerException;

	public void setUserDefaultCustData(CustomizeData new_custom_data, boolean set) throws Exception;

	public boolean isCustomizationUserDefault(CustomizeData custom_data) throws XViewerException;

	/**
	 * Whether customizations can be saved at all.
	 */
	public boolean isCustomizationPersistAvailable();
}
