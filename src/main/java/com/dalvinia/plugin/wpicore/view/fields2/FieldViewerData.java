/*
 * Holds the field viewer's settings, which are the chosen field types, whether to filter by type,
 * whether to show unparsed bodies, and the display structure. It converts the types, filter flag
 * and structure to and from XML tag fragments. setFromXml reads the types either as integer
 * ordinals or as enum names. The unparsed-bodies flag is not part of the XML, so it keeps its
 * value in memory.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.util.StringUtils;

import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;

/**
 * The FieldViewerData is the XViewer centric way to take the configuration state of
 * the FieldViewer and persist it.
 */
public class FieldViewerData
{
	/**
	 * Defines the structure in which fields are to be displayed.
	 */
	enum FieldStructure
	{
		/**
		 * Structures are stored with name() and read back with valueOf, so renaming a constant
		 * stops saved files that use the old name from loading.
		 */
		FLAT,
		HIERARCHICAL,
		SHORT_HIERARCHY
	}
	
	
	public boolean isFilterByType()
	{
		return _filter_by_type;
	}
	
	public void setFilterByType(boolean filter_by_type)
	{
		_filter_by_type = filter_by_type;
	}

	public FieldType[] getTypes()
	{
		return _types;
	}
	
	public void setTypes(FieldType[] types)
	{
		_types = types;
	}
	
	
	public void setShowUnparsedBodies(boolean show)
	{
		_show_unparsed_bodies = show;
	}
	
	public boolean isShowUnparsedBodies()
	{
		return _show_unparsed_bodies;
	}
	
	
	public FieldStructure getStructure()
	{
		return _structure;
	}
	
	public void setStructure(FieldStructure structure)
	{
		_structure = structure;
	}
	
	
	// XML storage
	// ------------------------------------------------------------------
	
	public String getXml()
	{
		// With no types set, the types tag is not written; filter-by-type and structure still are.
		StringBuffer sb = new StringBuffer();
		if( _types != null && _types.length > 0 )
		{
			String[] names = new String[_types.length];
			for( int i = 0; i < _types.length; i++ )
				names[i] = _types[i].name();	
			
			sb.append("<" + FIELD_TYPES + ">"); 
			// Types are stored by enum name, for example HostPort and Header, so the stored list
			// does not depend on the order of the constants.
			sb.append(StringUtils.encodeArray(names));
			sb.append("</" + FIELD_TYPES + ">");
		}
		sb.append("<" + FILTER_BY_TYPE + ">");
		sb.append(Boolean.toString(_filter_by_type));
		sb.append("</" + FILTER_BY_TYPE + ">");
		sb.append("<" + STRUCTURE + ">");
		// A structure of null would throw a NullPointerException here, so setStructure needs a
		// non-null value before the XML is written.
		sb.append(_structure.name());
		sb.append("</" + STRUCTURE + ">");
		return sb.toString();
	}
	
	
	public void setFromXml(String xml)
	{
		String types_string = XmlUtil.getTagData(xml, FIELD_TYPES);
		// When the types tag is missing or empty, _types keeps its previous value, whereas the
		// filter flag and structure below reset to their defaults.
		if( types_string != null && types_string.length() > 0 )
		{
			/**
			 * Try to decode as an int[] first (the older format).
			 * If that fails, try as a String[].
			 */
			try
			{
				// The older format stores ordinals, so "0" maps to FieldType.values()[0]; an
				// ordinal out of range or a value that is not an integer throws and moves decoding
				// to the name format.
				int[] vals = StringUtils.decodeIntegerArray(types_string); 
				_types = new FieldType[vals.length];	
				for( int i = 0; i < vals.length; i++ )
					_types[i] = FieldType.values()[vals[i]];
			}
			catch(Exception e)
			{
				// If a name is unknown, valueOf throws IllegalArgumentException, and it propagates
				// out of setFromXml.
				String[] vals = StringUtils.decodeArray(types_string); 
				_types = new FieldType[vals.length];
				for( int i = 0; i < vals.length; i++ )
					_types[i] = FieldType.valueOf(vals[i]);
			}
		}
		
		// The filter flag falls back to true when the tag is missing or empty.
		_filter_by_type = true;
		String filter_by_type_string = XmlUtil.getTagData(xml, FILTER_BY_TYPE);
		if( filter_by_type_string != null && filter_by_type_string.length() > 0 )
			_filter_by_type = Boolean.parseBoolean(filter_by_type_string);
		
		// The structure falls back to FLAT when absent; an unrecognised name makes valueOf throw.
		_structure = FieldStructure.FLAT;
		String structure_string = XmlUtil.getTagData(xml, STRUCTURE);
		if( structure_string != null && structure_string.length() > 0 )
			_structure = FieldStructure.valueOf(structure_string);
	}
	
	/**
	 * These tag names are what saved files contain, so changing them leaves existing files
	 * unreadable.
	 */
	private final static String FIELD_TYPES = "FieldTypes";
	private final static String FILTER_BY_TYPE = "FilterByType";
	private final static String STRUCTURE = "Structure";

	// Fields
	// ------------------------------------------------------------------

	private FieldType[] _types = null;
	private boolean _filter_by_type = true;
	/**
	 * This flag has no XML tag, so it stays true unless it is set in code.
	 */
	private boolean _show_unparsed_bodies = true;
	private FieldStructure _structure = FieldStructure.FLAT;
}
