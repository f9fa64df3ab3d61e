package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.TreePathPropertyColumn;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Column to display transaction sizes, colored by the facade according to
 * how they compare with the test case.
  */
class SizeComparisonColumn extends TreePathPropertyColumn<ValueComparison>
{
	/**
	 * Constructor
	 * 
	 * @param type determined which type of size this will display
	 * @param tcfacade wrapper for the expected test case
	 */
	public SizeComparisonColumn( TestcaseElementSizeType type, TestcaseElementFacade tcfacade )
	{
		super( type.getColumnHeading(), ValueComparison.class, type._property_name );
		_size_type = type;

		// The facade is dereferenced without checks when reading sizes and choosing colors, so it
		// must be non-null.
		Assert.isNotNull( tcfacade );
		_element_facade = tcfacade;
		// A weight of 0 with a minimum of 75 pixels: the column takes no share of extra width and
		// relies on auto-expansion to its packed width instead.
		_layout_data = new ColumnWeightData( 0, 75 );
		_auto_expand_to_packed_width = true;
		_style |= SWT.RIGHT;
	}

	@Override
	protected String getStringValue( ValueComparison compare )
	{
		if ( compare == null ) return "";
		return ComparisonFormatter.SIZE_FORMATTER.format( compare );
	}
	
	@Override
	protected ValueComparison getProperty( Object element )
	{
		// No parent path is known here, so null is passed and the facade resolves the size from
		// the element alone.
		return getProperty( null, element );
	}
	
	@Override
	protected ValueComparison getProperty( TreePath parentpath, Object element )
	{
		return _element_facade.getSize( _size_type, parentpath, element );
	}

	@Override
	protected CellLabelProvider getLabelProvider( ColumnViewer viewer )
	{
		// The viewer's foreground is read once, when the provider is created, and is used as the
		// base for every cell.
		final Color base_color = viewer.getControl().getForeground();
		return new TreePathPropertyCellLabelProvider() {

			@Override
			protected Color getForegroundColor( Object element, ValueComparison cmp )
			{
				Color fg = base_color;

				// TODO : This should be centralized into some logic.  We have this situation
				// with several columns.
				if ( isSizeInherited( element ) ) {
					// Inherited sizes start from dark gray; the facade may still replace it with a
					// comparison color.
					fg = fg.getDevice().getSystemColor( SWT.COLOR_DARK_GRAY );
				}

				return _element_facade.getColor( cmp, fg, false );
			}
		};
	}

	/**
	 * Determines whether the element has expand or collapse nodes -- groups that allow
	 * viewing matches deeper within
	 * 
	 * @param element an object from the viewer to be drawn in the column
	 *
	 * @return true if children can expand/collapse, false otherwise
	 */
	protected static boolean isSizeInherited( Object element )
	{
		// TODO : This should be moved to logic on the test case and the element
		// should query it, so we don't keep repeating this code
		if ( ! ( element instanceof UrlGroup ) ) return false;
		
		UrlGroup group = (UrlGroup) element;
		// Any group with children shows an inherited size.
		if ( group.hasChildren() ) return true;
		
		if ( group instanceof UrlMatchGroup )
		{
			UrlMatchGroup matchgroup = (UrlMatchGroup) group;
			// A match group with a single exact match shows that transaction's own size; two or
			// more make the size inherited.
			if ( matchgroup.getExactMatches().size() > 1 )
				return true;
		}
		
		return false;
	}
	
	/** type of size being displayed by this column */
	private final TestcaseElementSizeType _size_type;
	/** facade to obtain the test case and sizes from a URL group or web page */
	protected final TestcaseElementFacade _element_facade;
}
