/*
 * Creates UrlGroupTree viewers for the "Explore" view and keeps settings for them. The label
 * cache, grouping parameters and listeners can be set before or after the viewer exists: each
 * setter stores the value and passes it to a live viewer, and constructViewer applies the stored
 * values to each new one. URLColumn is the default column and shows each group's name.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.PropertyColumn;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;

public class UrlGroupViewerFactory extends AbstractTreeUrlViewerFactory
{
	public UrlGroupViewerFactory(){
		super(
			TextFactory.getText("Explore"),
			DEFAULT_IMAGE_NAME,
			DEFAULT_VIEWER_ID);
	}

	@Override
	protected SimpleUrlViewer constructViewer(
		Composite parent,
		int style)
	{
		// The tree uses columns whenever any column is configured, and that decides whether it
		// sets its own label provider.
		UrlGroupTree viewer = new UrlGroupTree(parent, style, !_columns.isEmpty());
		
		if(_tree_label_cache != null)
			viewer.setTreeLabelProviderCache(_tree_label_cache);
		if(_grouping_parameters != null)
			viewer.setGroupingParameters(_grouping_parameters);
		
		for(UrlGroupListener listener : _listeners)
			viewer.addListener(listener);
		
		return viewer;
	}
	
	@Override
	protected ColumnConfig createDefaultColumn(){
		
		return new URLColumn();
	}
	
	private Map<?,?> _tree_label_cache;
	
	public void setTreeLabelProviderCache(Map<?,?> cache){
		
		_tree_label_cache = cache;
		if(_viewer != null)
			((UrlGroupTree)_viewer).setTreeLabelProviderCache(cache);
	}
	
	
	public void setGroupingParameters(UrlGroupingParameters params){
		_grouping_parameters = params;
		// A null value is stored but not passed on, because the tree rejects null parameters.
		if(_viewer != null && params != null)
			((UrlGroupTree)_viewer).setGroupingParameters(params);
	}
	private UrlGroupingParameters _grouping_parameters = null;
	
	private UrlGroupListener[] _listeners = new UrlGroupListener[0];
	
	public void addListener(UrlGroupListener listener){
		
		if(listener == null)
			throw new NullPointerException("listener");
		
		_listeners = ArrayUtils.addTo(_listeners, listener);
		if(_viewer != null)
			((UrlGroupTree)_viewer).addListener(listener);
	}
	
	public void removeListener(UrlGroupListener listener){
		
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
		if(_viewer != null)
			((UrlGroupTree)_viewer).removeListener(listener);
	}
	
	/**
	 * Column titled "URL" with property id "URL-Group", 300 pixels wide, whose cells are drawn by
	 * UrlGroupLabelProvider.
	 */
	static class URLColumn extends PropertyColumn<String>{
		
		URLColumn(){
			super(TextFactory.getText("URL"), String.class, "URL-Group");
			setWidth(300);
		}
		
		@Override
		protected CellLabelProvider getLabelProvider(ColumnViewer viewer){
			
			return new UrlGroupLabelProvider();
		}
		
		@Override
		protected String getProperty(Object element){
			
			if(element instanceof UrlGroup)
				return ((UrlGroup)element).getName();
			
			// Elements that are not groups show their string form, and a null element shows
			// "null".
			return String.valueOf(element);
		}
		
		@Override
		protected ColumnConfig.Sorter createSorter(){
			
			// The property comparator wraps a reverse natural ordering of the name strings.
			return new ColumnConfig.Sorter(
				createPropertyComparator(Collections.reverseOrder()), null);
		}
	}
	
	public static final String DEFAULT_IMAGE_NAME = "16x16/folder.png";
	public static final String DEFAULT_VIEWER_ID = "Explore";
}
