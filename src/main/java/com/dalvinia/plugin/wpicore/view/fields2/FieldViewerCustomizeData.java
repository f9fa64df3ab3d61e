/*
 * Extends the column customization with a FieldViewerData section, so the field types, filter flag
 * and structure are saved and loaded in the same XML as the columns.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;

/**
 * Contains all of the options for a FieldViewer.
 */
public class FieldViewerCustomizeData extends CustomizeData
{
	public FieldViewerCustomizeData()
	{
	}
	
	public FieldViewerCustomizeData(String xml)
	{
		super(xml);
	}

	protected void getXmlSections(boolean visibleColumnsOnly, StringBuffer sb)
	{
		super.getXmlSections(visibleColumnsOnly, sb);
		// The field-data tags go after the base sections, and setFromXml reads the same tags back
		// out of the whole document.
		sb.append(getFieldData().getXml());
	}
	
	
	@Override
	public void setFromXml(String xml)
	{
		super.setFromXml(xml);
		getFieldData().setFromXml(xml);
	}
	
	
	@Override
	public void importDataFrom(CustomizeData import_data)
	{
		super.importDataFrom(import_data);
		// Field data is copied by an XML round trip only when the source is also a
		// FieldViewerCustomizeData; otherwise the current field data stays as it is.
		if( import_data instanceof FieldViewerCustomizeData )
			getFieldData().setFromXml(((FieldViewerCustomizeData)import_data).getFieldData().getXml());
	}
	
	
	public FieldViewerData getFieldData()
	{
		// The field data is created on first use, so callers never receive null.
		if( _field_data == null )
			_field_data = new FieldViewerData();
		return _field_data;
	}
	
	
	// Fields
	// ------------------------------------------------------------------

	private FieldViewerData _field_data;
}
