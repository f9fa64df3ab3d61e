/*
 * Persists FieldViewer table customizations as XML files in a "FieldViewer" folder under the
 * preferences location, one file per customization named from the factory namespace and the
 * customization GUID, plus a file called "default" that holds the GUID of the preferred
 * customization. getSavedCustDatas lists the files that match the namespace and, when it finds
 * none, seeds a set of preset customizations before listing again. Each preset starts from the
 * factory's default table data, narrows the field types or changes the sort column, and is written
 * through saveCustomization. getUserDefaultCustData and isCustomizationUserDefault compare the
 * whitespace-stripped contents of the default file against customization GUIDs.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.nebula.widgets.xviewer.Activator;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.nebula.widgets.xviewer.util.internal.FileUtil;
import org.eclipse.nebula.widgets.xviewer.util.internal.MatchFilter;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLib;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLog;

/**
 * Manages loading/saving of all FieldViewer customizations.
 */
public class FieldViewerCustomizations implements IXViewerCustomizations
{
	/**
	 * The factory supplies the namespace used in file names and the default table data that every
	 * preset starts from.
	 */
	public FieldViewerCustomizations(FieldViewerFactory factory)
	{
		_factory = factory;
	}
	
	
	/**
	 * Deletes the preferences file for the customization
	 */
	@Override
	public void deleteCustomization(CustomizeData custom_data) throws Exception
	{
		// The path comes from the GUID alone, so deleting a customization that was never saved
		// does nothing, while a delete that fails raises an XViewerException.
		File file = getFile(custom_data);
		if( file.exists() )
		{
			boolean success = file.delete();
			if( !success )
				throw new XViewerException("Delete Customization Failed");
		}
	}
	
	
	/**
	 * @return the list of all FieldViewer customization files
	 */
	@Override
	public List<CustomizeData> getSavedCustDatas() throws XViewerException
	{
		List<CustomizeData> custom_datas = new ArrayList<CustomizeData>();
		// Only names matching the namespace, then anything, then ".xml" are read, so viewers with
		// different namespaces can share the one folder without seeing each other's files.
		List<String> filename_list = XViewerLib.readListFromDir(getCustomizationFolder(), new MatchFilter(_factory.getNamespace() + ".*\\.xml"), true);
		
		// If there are no saved customizations, create the default ones
		if( filename_list.size() == 0 )
		{
			// If seeding writes nothing, for example for a namespace other than "FieldsView", the
			// second listing is empty and an empty list is returned; seeding is attempted again on
			// every call while the folder stays empty.
			initializeSavedCustomizations(getCustomizationFolder());
			filename_list = XViewerLib.readListFromDir(getCustomizationFolder(), new MatchFilter(_factory.getNamespace() + ".*\\.xml"), true);
		}

		for( String filename : filename_list )
		{
			// Each file is parsed through FieldViewerCustomizeData's XML constructor, so the
			// field-type section is restored along with the column settings.
			CustomizeData cd = new FieldViewerCustomizeData(FileUtil.readFile(new File(getCustomizationFolder(), filename)));
			custom_datas.add(cd);
		}
		return custom_datas;
	}
	
	
	private void initializeSavedCustomizations(File folder)
	{
		// Presets exist only for the "FieldsView" namespace; each create method catches its own
		// exception, so one failed save does not stop the rest.
		if( _factory.getNamespace().equals("FieldsView") )
		{
			createHostnameCustomization();
			createHeadersCustomization();
			createPathSegmentCustomization();
			createFileUploadCustomization();
			createRecentlyChangedCustomization();
			createEverythingCustomization();
		}
	}
	
	
	private boolean createHostnameCustomization()
	{
		// The cast lets the field-type list be set and fails with a ClassCastException if the
		// factory returns a different CustomizeData type.
		FieldViewerCustomizeData c = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
		c.setName(TextFactory.getText("FieldViewerCustomizations.default.hostname"));
		c.getFieldData().setTypes(new FieldType[]{FieldType.HostPort});
		// Sorting by the recorded column replaces the default name sort.
		c.getSortingData().removeSortingName("name");
		c.getSortingData().addSortingName("recorded");
		
		try
		{
			// The boolean reports whether the preset reached disk; a failure is only logged.
			saveCustomization(c);
			return true;
		}
		catch (Exception e)
		{
			Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
			return false;
		}
	}
	
	
	private boolean createHeadersCustomization()
	{
		FieldViewerCustomizeData c = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
		c.setName(TextFactory.getText("FieldViewerCustomizations.default.header"));
		c.getFieldData().setTypes(new FieldType[]{FieldType.Header});
		
		try
		{
			saveCustomization(c);
			return true;
		}
		catch (Exception e)
		{
			Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
			return false;
		}
	}
	
	
	private boolean createEverythingCustomization()
	{
		FieldViewerCustomizeData c = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
		c.setName(TextFactory.getText("FieldViewerCustomizations.default.everything"));
		// The "everything" preset lists all ten of these field types explicitly.
		c.getFieldData().setTypes(new FieldType[]{
			FieldType.FormField,
			FieldType.MessageBody,
			FieldType.JSON,
			FieldType.QueryParameter,
			FieldType.UrlPathSegment,
			FieldType.XML,
			FieldType.UserDefined,
			FieldType.Header,
			FieldType.FileUpload,
			FieldType.HostPort});
		
		try
		{
			saveCustomization(c);
			return true;
		}
		catch (Exception e)
		{
			Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
			return false;
		}
	}
	
	
	private boolean createPathSegmentCustomization()
	{
		FieldViewerCustomizeData c = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
		c.setName(TextFactory.getText("FieldViewerCustomizations.default.pathseg"));
		c.getSortingData().removeSortingName("name");
		c.getSortingData().addSortingName("recorded");
		c.getFieldData().setTypes(new FieldType[]{FieldType.UrlPathSegment});
	
		try
		{
			saveCustomization(c);
			return true;
		}
		catch (Exception e)
		{
			Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
			return false;
		}
	}
	
	
	private boolean createFileUploadCustomization()
	{
		FieldViewerCustomizeData c = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
		c.setName(TextFactory.getText("FieldViewerCustomizations.default.fileupload"));		
		c.getFieldData().setTypes(new FieldType[]{FieldType.FileUpload});

		try
		{
			saveCustomization(c);
			return true;
		}
		catch (Exception e)
		{
			Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
			return false;
		}
	}
	
	
	private boolean createRecentlyChangedCustomization()
	{
		FieldViewerCustomizeData c = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
		c.setName(TextFactory.getText("FieldViewerCustomizations.default.recent"));
		// This preset sets no types, so it keeps whatever types the default data holds; it shows
		// the timestamp column and sorts by it instead of by name.
		FieldViewerFactory.setColumnVisibility(c, "timestamp", true);
		c.getSortingData().removeSortingName("name");
		c.getSortingData().addSortingName("timestamp");

		try
		{
			saveCustomization(c);
			return true;
		}
		catch (Exception e)
		{
			Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
			return false;
		}
	}
	
	
	/**
	 * Returns the user default customization, or null if none has been noted.
	 */
	@Override
	public CustomizeData getUserDefaultCustData() throws XViewerException
	{
		File file = getDefaultFile();
		// No default file means no preferred customization, so null is returned.
		if( !file.exists() )
			return null;

		String default_guid = FileUtil.readFile(file);
		// Removing all whitespace lets a stored value such as "abc" followed by a newline match
		// the GUID "abc".
		default_guid = default_guid.replaceAll("\\s", ""); // strip any tailing space
		if( default_guid != null )
			for( CustomizeData custom_data : getSavedCustDatas() )
			{
				// This reloads every saved customization and returns the first one whose GUID
				// matches; if the stored GUID belongs to a deleted customization, the method falls
				// through to null.
				if( custom_data.getGuid().equals(default_guid) )
					return custom_data;
			}
		return null;
	}	
	
	
	/**
	 * Plugin does support "Save as preferred"
	 */
	@Override
	public boolean isCustomizationPersistAvailable()
	{
		return true;
	}
	
	
	@Override
	public boolean isCustomizationUserDefault(CustomizeData custom_data) throws XViewerException
	{
		File file = getDefaultFile();
		if( !file.exists() )
			return false;
		
		// The file is read again here, and it is stripped the same way as in
		// getUserDefaultCustData so that both methods agree.
		String default_guid = FileUtil.readFile(getDefaultFile());
		default_guid = default_guid.replaceAll("\\s", ""); // strip any tailing space
		return custom_data.getGuid().equals(default_guid);
	}
	
	
	/**
	 * Saves the contents of the given CustomizeData.
	 */
	@Override
	public void saveCustomization(CustomizeData custom_data) throws Exception
	{
		// The XML includes the field-data section that FieldViewerCustomizeData appends, and it is
		// written to the GUID-based path that getFile builds.
		XViewerLib.writeStringToFile(custom_data.getXml(true), getFile(custom_data));
	}
	
	
	// Utility methods
	// --------------------------------------------------------------------------
	
	private File getFile(CustomizeData custom_data)
	{
		return getFile(custom_data.getGuid());
	}
	
	
	private File getFile(String id)
	{
		File custom_folder = getCustomizationFolder();
		// For example, namespace "FieldsView" and GUID "abc" give "FieldsView_abc.xml", which the
		// filter in getSavedCustDatas matches.
		return new File(custom_folder, _factory.getNamespace() + "_" + id + ".xml");
	}
	
	 
	private File getCustomizationFolder()
	{
		String prefs_location = SystemProperties.getPreferencesFileLocation();
		
		// The folder is created when first needed; mkdir creates only this last directory, so the
		// preferences location itself must already exist.
		File custom_folder = new File(prefs_location, "FieldViewer");
		if( !custom_folder.exists() )
			custom_folder.mkdir();
		
		return custom_folder;
	}
	
	
	private File getDefaultFile()
	{
		File custom_folder = getCustomizationFolder();
		// The default file has a fixed name and no namespace prefix, so every namespace shares one
		// preferred-customization record.
		return new File(custom_folder, "default");
	}
	
	
	/**
	 * Saves the given customization as "default" for future use.
	 */
	@Override
	public void setUserDefaultCustData(CustomizeData new_custom_data, boolean set) throws Exception
	{
		// Setting writes the GUID, and a write error is logged and shown in a popup rather than
		// thrown; clearing deletes the file and throws if the delete fails.
		if( set )
			try
			{
				XViewerLib.writeStringToFile(new_custom_data.getGuid(), getDefaultFile());
			}
			catch(IOException ex)
			{
				XViewerLog.logAndPopup(Activator.class, Level.SEVERE, ex);
			}
		else
		{
			File file = getDefaultFile();
			if( file.exists() )
			{
				boolean success = file.delete();
				if( !success )
					throw new XViewerException("Delete Customization Failed");
			}
		}
	}
	
	
	// Fields
	// -----------------------------------------------------------------
	
	private FieldViewerFactory _factory;
}
