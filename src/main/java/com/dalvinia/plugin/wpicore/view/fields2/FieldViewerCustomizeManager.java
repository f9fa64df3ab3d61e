package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.util.MethodDispatcher;

import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;

/**
 * Manages loading the preferences file (much of the library is reused in the XViewerCustomizeManager).
 */
public class FieldViewerCustomizeManager extends CustomizeManager
{
	public FieldViewerCustomizeManager(XViewer xViewer, IXViewerFactory xViewerFactory) throws XViewerException
	{
		super(xViewer, xViewerFactory);
	}
	
	
	/**
	 * Overriding basic method to permit new options to be added when generating
	 * the customization data.
	 */
	@Override
	public CustomizeData generateCustDataFromTable()
	{
		CustomizeData data = super.generateCustDataFromTable();
		
		if( data instanceof FieldViewerCustomizeData )
		{
			FieldViewerCustomizeData field_data = (FieldViewerCustomizeData)data;
			// The base builds data from the table columns only. The type filter, the unparsed-body
			// flag and the structure are carried over from currentCustData, which must be a
			// FieldViewerCustomizeData.
			field_data.getFieldData().setTypes(((FieldViewerCustomizeData)currentCustData).getFieldData().getTypes());
			field_data.getFieldData().setFilterByType(((FieldViewerCustomizeData)currentCustData).getFieldData().isFilterByType());
			field_data.getFieldData().setShowUnparsedBodies(((FieldViewerCustomizeData)currentCustData).getFieldData().isShowUnparsedBodies());
			field_data.getFieldData().setStructure(((FieldViewerCustomizeData)currentCustData).getFieldData().getStructure());
		}
			
		return data;
	}
	
	
	/**
	 * Overriding basic method to set variables in the plugin when loading in a customization.
	 */
	@Override
	public void loadCustomization(CustomizeData customizations)
	{
		loading = true;
		((FieldViewer)xViewer).clearInput();
		// Listeners are told only after the base load has finished. The cast below requires a
		// FieldViewerCustomizeData.
		super.loadCustomization(customizations);
		
		// Apply all changes
		_listener.customizationChanged((FieldViewerCustomizeData)customizations);
	}
	
	
	public FieldViewerCustomizeData getCurrentCustData()
	{
		return (FieldViewerCustomizeData)currentCustData;
	}
	
	
	/**
	 * Register to be notified of customization changes
	 */
	public void addCustomizationChangeListener(CustomizationChangeListener listener)
	{
		_listener_manger.addTarget(listener);
	}
	
	public void removeCustomizationChangeListener(CustomizationChangeListener listener)
	{
		_listener_manger.removeTarget(listener);
	}
	
	/**
	 * This must stay above _listener. Field initializers run in source order, so moving it below
	 * would hand getImplementation a null dispatcher.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(CustomizationChangeListener.class);
	/**
	 * _listener is obtained from _listener_manger, the same dispatcher that
	 * addCustomizationChangeListener registers with.
	 */
	protected CustomizationChangeListener _listener = (CustomizationChangeListener)MethodDispatcher.getImplementation(_listener_manger);
}
