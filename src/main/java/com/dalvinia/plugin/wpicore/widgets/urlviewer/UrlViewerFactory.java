package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.ColumnViewerToolTipSupportWithHelp;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Records the filters, open listeners, columns, column visibility and moveability for a viewer
 * that may not exist yet. Every change is forwarded to the live viewer, if there is one, and
 * replayed onto each newly constructed viewer.
 */
public abstract class UrlViewerFactory
{
	/**
	 * The identifier for this factory.
	 */
	final String _id;

	/**
	 * The name of the image provided by this factory - may be {@code null}.
	 */
	final String _image_name;

	/**
	 * The current viewer from this factory - {@code null} if not yet created or
	 * if the created viewer was already disposed.
	 */
	UrlViewer _viewer;

	UrlViewerFactory(String name, String imagename, String id)
	{
		_name = name;
		_image_name = imagename;
		_id = id;
	}

	/**
	 * Create the viewer into the given {@code parent} with the given style. This method enforces proper lifecycle
	 * management of the returned viewer. If the created viewer is disposed then it will no longer be available through
	 * this {@code UrlViewerFactory}.
	 * <p>
	 * Subclasses must override {@link #constructViewer(Composite, int)} to provide the actual construction of the
	 * viewer.
	 */
	public UrlViewer createViewer(Composite parent, int style)
	{
		// A repeat call with the same parent returns the existing viewer. A different parent
		// throws instead of reparenting.
		if(_viewer != null)
		{
			if(_viewer.getControl().getParent() != parent) throw new IllegalStateException("control already created");
			return _viewer;
		}
		_viewer = constructViewer(parent, style);
		// Clearing the field on dispose makes the next createViewer build a new viewer and replay
		// every recorded setting onto it.
		_viewer.getControl().addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				_viewer = null;
			}
		});
		configureViewer(_viewer);
		return _viewer;
	}

	/**
	 * Applies the recorded state in this order: moveability, columns in insertion order, filters,
	 * open listeners, then tooltips.
	 */
	protected void configureViewer(UrlViewer viewer)
	{
		// Null means setColumnsMoveable was never called, so the viewer keeps its own default.
		if(_columns_moveable != null) _viewer.setColumnsMoveable(_columns_moveable);
		for(ListIterator<ColumnConfig> column_iterator = _columns.listIterator(); column_iterator.hasNext(); )
		{
			int index = column_iterator.nextIndex();
			ColumnConfig column = column_iterator.next();
			// The visibility bit shares its index with the column in _columns.
			_viewer.addColumn(column, _column_visibility.get(index));
		}
		if(!_filters.isEmpty())
		{
			_viewer.setFilters(_filters.toArray(new ViewerFilter[_filters.size()]));
		}
		for(IOpenListener listener: _open_listeners)
		{
			_viewer.addOpenListener(listener);
		}
		// Unless the tooltip style is 0, the viewer must be a SimpleUrlViewer, or the cast throws
		// ClassCastException.
		configureToolTips();
	}

	public UrlViewer getCreatedViewer()
	{
		return _viewer;
	}

	public ImageDescriptor getImageDescriptor()
	{
		if(_image_name == null) return null;
		return WPImageCache.getInstance().getImageDescriptor(_image_name);
	}

	public Image getImage()
	{
		if(_image_name == null) return null;
		return WPImageCache.getInstance().getImage(_image_name);
	}

	public String getId()
	{
		return _id;
	}

	/**
	 * Do whatever is necessary to create an instance of {@link UrlViewer}.
	 */
	protected abstract UrlViewer constructViewer(Composite parent, int style);

	public void removeFilter(ViewerFilter filter)
	{
		// Removing a filter that was never added leaves the list unchanged.
		_filters.remove(filter);
		if(_viewer != null) _viewer.removeFilter(filter);
	}

	public void addFilter(ViewerFilter filter)
	{
		if(filter == null) throw new NullPointerException("filter");
		_filters.add(filter);
		if(_viewer != null) _viewer.addFilter(filter);
	}

	public void setFilters(ViewerFilter[] filters)
	{
		// Nulls are rejected before clearing, so a failed call keeps the previous filters.
		int nidx = ArrayUtils.indexOf(filters, null);
		if(nidx >= 0) { throw new NullPointerException("null filter at index " + nidx); }
		_filters.clear();
		Collections.addAll(_filters, filters);
		if(_viewer != null) _viewer.setFilters(filters);
	}

	public void addOpenListener(IOpenListener listener)
	{
		if(listener == null) throw new NullPointerException("listener");
		_open_listeners.add(listener);
		if(_viewer != null) _viewer.addOpenListener(listener);
	}

	/**
	 * Add the given column to the end of the existing list of columns.
	 * 
	 * @param column
	 *            The column to be added - never {@code null}
	 * @param initial_visiblity
	 *            If {@code true} then the column will be set to visible
	 */
	public void addColumn(ColumnConfig column, boolean initial_visiblity)
	{
		if(column == null) throw new NullPointerException("column");
		// The first explicit column triggers the default column, so the default sits at index 0
		// ahead of caller columns.
		if(_columns.isEmpty()) getDefaultColumn();
		internalAddColumn(column, initial_visiblity);
	}

	public void setColumnsMoveable(boolean moveable)
	{
		_columns_moveable = moveable;
		if(_viewer != null) _viewer.setColumnsMoveable(moveable);
	}

	/**
	 * Set whether the given column should be made visible.
	 */
	public void setColumnVisible(ColumnConfig column, boolean visible)
	{
		int index = _columns.indexOf(column);
		// Columns are matched by equals, and only columns added through this factory are accepted.
		if(index < 0) { throw new NoSuchElementException(column._heading); }
		_column_visibility.set(index, visible);
		if(_viewer != null) _viewer.setColumnVisible(column, visible);
	}

	private void internalAddColumn(ColumnConfig column, boolean initial_visibility)
	{
		// The index is taken before the add so the bit lines up with the column's position.
		int index = _columns.size();
		_columns.add(column);
		_column_visibility.set(index, initial_visibility);
		if(_viewer != null) _viewer.addColumn(column, initial_visibility);
	}

	/**
	 * Create a default column using the properties of this factory.
	 */
	protected abstract ColumnConfig createDefaultColumn();

	public ColumnConfig getDefaultColumn()
	{
		// If createDefaultColumn returns null, nothing is cached and the next call asks again.
		if(_default_column == null)
		{
			_default_column = createDefaultColumn();
			if(_default_column != null)
			{
				internalAddColumn(_default_column, true);
			}
		}
		return _default_column;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * Enable tooltips with the default style on the columns of this viewer.
	 */
	public void enableColumnToolTips()
	{
		_column_tooltip_style = -1;
	}

	/**
	 * Set the style used for column tooltips: {@code -1} for the default style, {@code 0} to disable them.
	 */
	public void setColumnToolTipStyle(int style)
	{
		_column_tooltip_style = style;
	}

	/**
	 * React to the values of the columnn tooltip fields.
	 */
	private void configureToolTips()
	{
		switch(_column_tooltip_style){
			case -1: // enable with the default style
				ColumnViewerToolTipSupportWithHelp.enableFor(((SimpleUrlViewer)_viewer).getViewer()); break;
			case 0: // do nothing for "disabled"
				break;
			default: // enable with style
				ColumnViewerToolTipSupportWithHelp.enableFor(((SimpleUrlViewer)_viewer).getViewer(), _column_tooltip_style);
		}
	}

	private String _name;

	private final List<ViewerFilter> _filters = new ArrayList<ViewerFilter>(5);

	private final List<IOpenListener> _open_listeners = new ArrayList<IOpenListener>(5);

	private ColumnConfig _default_column;

	/**
	 * The columns that this factory defines for its viewer.
	 */
	final List<ColumnConfig> _columns = new ArrayList<ColumnConfig>(20);

	/**
	 * The {@code i}<sup>th</sup> bit is set iff the {@code i}<sup>th</sup> column in {@link #_columns} is set to be
	 * visible.
	 */
	private final BitSet _column_visibility = new BitSet();

	/**
	 * SWT.NONE is 0, so column tooltips start disabled.
	 */
	private int _column_tooltip_style = SWT.NONE;

	private Boolean _columns_moveable;
}
