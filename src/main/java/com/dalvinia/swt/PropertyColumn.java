/*
 * Configures one viewer column around a single typed property read from each row element by the
 * abstract getProperty, and derives labels, sorting, optional cell editing, help tooltips and
 * automatic width growth from that one accessor. Values become text through getStringValue, which
 * the label providers and the string-based sort comparator share. A MultipleValuePropertyException
 * from getProperty marks an element whose value is ambiguous: labels show a greyed multiple-values
 * text, while sorting and editing treat it as a null value. When _auto_expand_to_packed_width is
 * set as a label provider is built, that provider feeds each updated cell to a CellWidthUpdater
 * that grows the recommended column width.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.NaturalComparator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Utils;

import java.text.Collator;
import java.text.Format;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.layout.AbstractColumnLayout;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Layout;

public abstract class PropertyColumn<P> extends ColumnConfig
{
	/**
	 * Thrown by getProperty and the selectProperty helpers when an element yields more than one
	 * distinct value; it carries no message or data.
	 */
	public static class MultipleValuePropertyException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private final Class<P> _property_type;
	
	/**
	 * When set, every non-null value is formatted through it, so it must accept objects of type P.
	 */
	protected Format _formatter;
	
	protected final String _property_id;

	/**
	 * Read when a label provider is constructed and by getRelayoutTarget; setting it after a
	 * provider exists still enables relayout but adds no width updater to that provider.
	 */
	public boolean _auto_expand_to_packed_width = false;

	private IContext _help_context;

	public PropertyColumn(String heading, Class<P> propertyType, String propertyId)
	{
		_heading = heading;
		Assert.isNotNull(propertyType);
		_property_type = propertyType;
		// Numeric property types get right-aligned cells; other types keep the style inherited
		// from ColumnConfig.
		if (Number.class.isAssignableFrom(propertyType))
			_style = SWT.RIGHT;
		
		_property_id = propertyId;
		
		// createSorter is overridable and runs here, before any subclass constructor body has run.
		setSortable(true);
	}
	
	protected String getStringValue(P property)
	{
		// Null is also how the label provider sees a missing property, and it shows as an empty
		// string.
		if (property == null)
			return "";

		if (_formatter != null)
			return _formatter.format(property);
		
		return property.toString();
	}

	public String getPropertyId() {
		return _property_id;
	}
	
	protected abstract P getProperty(Object element) throws MultipleValuePropertyException;
	
	/**
	 * A set already holds distinct values, so its size alone decides: empty gives null, one
	 * element is returned, and any second element throws, e.g. {3} gives 3 while {3, 4} throws.
	 */
	protected P selectProperty(Set<? extends P> values) throws MultipleValuePropertyException
	{
		switch (values.size())
		{
			case 0:
				return null;
			case 1:
				return CollectionUtils.first(values);
			default:
				throw new MultipleValuePropertyException();
		}
	}
	
	/**
	 * Returns the first value if every later one is equal to it by Utils.equal; e.g. [a, a] gives
	 * a, [a, a, b] throws on reaching b, and an empty iterable gives null.
	 */
	protected P selectProperty(Iterable<? extends P> values) throws MultipleValuePropertyException
	{
		Iterator<? extends P> it = values.iterator();
		if (!it.hasNext())
			return null;
		P value = it.next();
		while(it.hasNext())
		{
			P match = it.next();
			if (!Utils.equal(match, value))
				throw new MultipleValuePropertyException();
		}
		return value;
	}
	
	/**
	 * Same rule as above, applied to getProperty of each element; an exception thrown by
	 * getProperty itself propagates unchanged.
	 */
	protected P selectPropertyFromElements(Iterable<? extends Object> elements) throws MultipleValuePropertyException
	{
		Iterator<? extends Object> it = elements.iterator();
		if (!it.hasNext())
			return null;
		P value = getProperty(it.next());
		while(it.hasNext())
		{
			P match = getProperty(it.next());
			if (!Utils.equal(match, value))
				throw new MultipleValuePropertyException();
		}
		return value;
	}

	/**
	 * @param id the ID of the context help, or null if there is
	 *           no context help for this column.
	 */
	protected void setHelpContextId(String id)
    {
		// A null id clears any earlier context instead of looking one up.
		if (id == null)
			_help_context = null;
		else
			_help_context = HelpSystem.getContext(id);
    }

	protected IContext getHelpContext()
    {
		return _help_context;
    }

	@Override
	protected CellLabelProvider getLabelProvider(ColumnViewer viewer) {
		// Each call builds a fresh provider without an expansion listener.
		return new PropertyCellLabelProvider();
	}

	public void setSortable(boolean sortable)
	{
		if (sortable)
		{
			_sorter = createSorter();
		}
		else
			_sorter = null;
	}
	
	protected ColumnConfig.Sorter createSorter()
    {
		// if the property is comparable, use its natural comparator and a reversed
		// version of that.
		Comparator<? super String> stringComparator = null;
		Comparator<? super P> valueComparator;
		Comparator<? super P> descending;
		// String is excluded even though it is Comparable, so text columns sort with the locale
		// Collator instead of NaturalComparator.
		if (_property_type != String.class && Comparable.class.isAssignableFrom(_property_type))
		{
			// NaturalComparator will work; use it
			valueComparator = new NaturalComparator();
			// Reverses the natural compareTo order of the values, not the order of
			// NaturalComparator.
			descending = Collections.reverseOrder();
		}
		else
		{
			// not directly comparable; compare the strings
			stringComparator = Collator.getInstance();
			// Non-string values are compared by their displayed text as produced by
			// getStringValue, formatter included.
			if (_property_type != String.class)
				valueComparator = new StringValueComparator(stringComparator);
			else
				valueComparator = (Comparator<? super P>)stringComparator;
			descending = (Comparator<? super P>) Collections.reverseOrder(valueComparator);
		}
		ViewerComparator ascendingSorter = createPropertyComparator(valueComparator);
		ViewerComparator descendingSorter = createPropertyComparator(descending);
		
		// The Sorter takes the descending comparator first and the ascending one second.
		return new ColumnConfig.Sorter(descendingSorter, ascendingSorter);
    }

	protected ViewerComparator createPropertyComparator(Comparator<? super P> comp) {
	    return new ElementPropertyViewerComparator(comp);
    }

	/**
	 * Orders by viewer category first, then by property; null and multi-valued properties come
	 * after all present values in both directions, because the null checks run before the possibly
	 * reversed comparator. With values 5, null and 2, ascending gives 2, 5, null and descending
	 * gives 5, 2, null.
	 */
	private class ElementPropertyViewerComparator extends ViewerComparator
	{
		/**
		 * Raw type so that a comparator of any supertype of P can be applied to two P values.
		 */
		private final Comparator comparator;

		ElementPropertyViewerComparator(Comparator<?> comp)
		{
			comparator = comp;
		}
	
		public int compare(Viewer viewer, Object e1, Object e2)
		{
			int catdiff = category(e1) - category(e2);
			if (catdiff != 0)
				return catdiff;
			P property1 = getSortProperty(e1);
			P property2 = getSortProperty(e2);
			
			if (property1 == null)
			{
				if (property2 == null)
					return 0;
				else
					return 1;
			}
			if (property2 == null)
				return -1;
			
			return comparator.compare(property1, property2);
		}
		
		private P getSortProperty(Object o)
		{
			try
			{
				return getProperty(o);
			}
			catch(MultipleValuePropertyException mvpe)
			{
				// An element with conflicting values sorts as if it had no value.
				return null;
			}
		}

		/**
		 * With a property id, only a change to that property makes the viewer re-sort the element;
		 * without one the ViewerComparator default decides.
		 */
		@Override
	    public boolean isSorterProperty(Object element, String property)
	    {
	        if (_property_id != null)
	        	return _property_id.equals(property);
	        else
	        	return super.isSorterProperty(element, property);
	    }
	}
	
	/**
	 * Sorts by displayed text, so a formatter changes the order as well as the label.
	 */
	class StringValueComparator implements Comparator<P>
	{
		private final Comparator<? super String> _sub_comp;
		
		StringValueComparator(Comparator<? super String> subcomp)
		{
			Assert.isNotNull(subcomp);
			_sub_comp = subcomp;
		}
		
		public int compare(P value1, P value2)
		{
			return _sub_comp.compare(getStringValue(value1), getStringValue(value2));
		}
		
	}

	public abstract class PropertyEditingSupport extends WPCellEditingSupport
	{
		public PropertyEditingSupport(
						ColumnViewer viewer,
						Item column,
						ICellEditorCommandRedirectionHandler actionHandler)
		{
			super(viewer, column, actionHandler);
		}
		
		/**
		 * An element with conflicting values hands null to the cell editor.
		 */
		protected Object getValue(Object element) {
			try
			{
				return getProperty(element);
			}
			catch(MultipleValuePropertyException mvpe)
			{
				return null;
			}
		}
	}

	/**
	 * No editing by default; a subclass that returns support here has it installed on the column
	 * by onColumnCreated.
	 */
	protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget) {
		return null;
	}
	
	/** Create editing support */
	@Override
	protected void onColumnCreated(ColumnViewer viewer, ViewerColumn column,
				Item column_widget) {
		super.onColumnCreated(viewer, column, column_widget);
		EditingSupport editing = createEditingSupport(viewer, column_widget);
		if (editing != null)
			column.setEditingSupport(editing);
	}
	
	/**
	 * Grows the recommended column width as longer texts appear, estimating width as average
	 * character width times text length plus any image width; with an 8 pixel average, 20
	 * characters and a 16 pixel image that is 176. The width only grows: shorter texts never lower
	 * it.
	 */
	public class CellWidthUpdater
	{
		public void expandColumnWidth(ViewerCell cell)
		{
			String text = cell.getText();
			// Only a text longer than any seen so far can need more width, so most updates return
			// here without measuring.
			if (text.length() <= _longest_cell_chars)
				return;
			_longest_cell_chars = text.length();
			Font cellfont = cell.getFont();
			FontData[] cellfontdata = cellfont != null ? cellfont.getFontData() : null;
			// Font data is null for the control's default font; metrics are remeasured only when
			// the cell's font data differs from the cached one.
			if (_cached_font_metrics == null || !Arrays.equals(_cached_font_metrics_data, cellfontdata))
			{
				// cache the font metrics for our text so we don't have to create a GC every time
				GC gc = new GC(cell.getControl());
				try
				{
					if (cellfont != null)
						gc.setFont(cellfont);
					_cached_font_metrics = gc.getFontMetrics();
					_cached_font_metrics_data = cellfontdata;
				}
				finally
				{
					gc.dispose();
				}
			}

			int width = (_cached_font_metrics.getAverageCharWidth() * text.length());
			// Leave space for a cell image if present
			Rectangle image_reservation = cell.getImageBounds();
			if (image_reservation != null)
				width += image_reservation.width;
			if (_last_recommended_width >= width)
				// recommend the same width as last time.  no need to update
				return;
			updateRecommendedWidth(width, true); 
			_last_recommended_width = width;

			// The layout runs only when getRelayoutTarget finds a composite to lay out.
			Composite target = getRelayoutTarget(cell);
			if (target != null)
				target.layout();
		}

		private int _longest_cell_chars = 0;
		
		private int _last_recommended_width = 0;
		
		private FontMetrics _cached_font_metrics;

		private FontData[] _cached_font_metrics_data;
	}

	/**
	 * Returns null unless auto expansion is on; otherwise the cell's control if it uses a
	 * TableLayout, else that control's parent if it uses an AbstractColumnLayout such as
	 * TableColumnLayout, else null.
	 */
	protected Composite getRelayoutTarget(ViewerCell cell) {
		if (!_auto_expand_to_packed_width)
			return null;
		Control control = cell.getControl();
		if (!(control instanceof Composite))
			return null;
		Composite comp = (Composite)control;
		if (comp.getLayout() instanceof TableLayout)
			return comp;
		Composite parent = comp.getParent();
		Layout parent_layout = parent != null ? parent.getLayout() : null;
		if (parent_layout instanceof AbstractColumnLayout)
			return parent;
		return null;
	}

	public abstract class BasePropertyCellLabelProvider extends CellLabelProvider
	{
		protected BasePropertyCellLabelProvider()
        {
			this(null);
        }

		protected BasePropertyCellLabelProvider(
		            TreeViewerExpansionUpdateHandler.ElementExpansionListener listener)
        {
	        super();
	        // The change tester exists only when a listener is given, and initialize registers it
	        // with tree viewers.
	        _change_tester = listener != null
	        		? new TreeViewerExpansionUpdateHandler.PropertyChangeTester(listener, _property_id)
	        		: null;
	        _width_updater = _auto_expand_to_packed_width ? new CellWidthUpdater() : null;
        }

		/**
		 * A null property gives a blank cell and a conflicting one the multiple-values text; the
		 * width update runs last because it measures the text just set.
		 */
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			try
			{
				P property = getProperty(element);
				if (property == null)
					applyMissingPropertyCellUpdate(cell, null);
				else
					applyCellUpdate(cell, property);
			}
			catch(MultipleValuePropertyException mvpe)
			{
				applyMissingPropertyCellUpdate(cell, mvpe);
			}
			updateColumnWidth(cell);
		}
		
		protected void updateColumnWidth(ViewerCell cell) {
			if (_width_updater != null)
				_width_updater.expandColumnWidth(cell);
		}
		
		protected Image getImage(Object element,
									P property) {
			return null;
		}

		protected Color getForegroundColor(Object element,
											P property) {
			return null;
		}
		
		protected void applyCellUpdate(ViewerCell cell, P property) {
			Object element = cell.getElement();
			cell.setText(getStringValue(property));
			cell.setImage(getImage(element, property));
			cell.setForeground(getForegroundColor(element, property));
		}
			
		protected void applyMissingPropertyCellUpdate(ViewerCell cell,
						MultipleValuePropertyException mvpe) {
			// The multiple-values text comes from TextFactory and is drawn in the system dark
			// grey, while a missing value leaves the text empty and the foreground at the control
			// default.
			cell.setText(mvpe != null ? TextFactory.getText("(multiple_values)") : "");
			cell.setImage(null);
			cell.setForeground(mvpe != null
										? cell.getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY)
										: null);
		}
		
		@Override
	    public boolean isLabelProperty(Object element, String property)
	    {
	        if (_property_id != null)
	        	return _property_id.equals(property);
	        else
	        	return super.isLabelProperty(element, property);
	    }

		@Override
        public String getToolTipText(Object element)
        {
			// Records this column's help context for the tooltip support before the tooltip text
			// is fetched.
			IContext context = getHelpContext();
			if (context != null)
				ColumnViewerToolTipSupportWithHelp.setHelpContextMatch(context);

			return super.getToolTipText(element);
        }

	    @Override
	    protected void initialize(ColumnViewer viewer, ViewerColumn column)
	    {
	    	super.initialize(viewer, column);
	        if (viewer instanceof AbstractTreeViewer
	        		&& _change_tester != null)
	        {
	        	TreeViewerExpansionUpdateHandler.registerExpansionProperty((AbstractTreeViewer)viewer, _change_tester);
	        }
	    }

	    @Override
	    public void dispose(ColumnViewer viewer, ViewerColumn column)
	    {
	        // Undoes the registration made in initialize, before the superclass releases the
	        // column.
	        if (viewer instanceof AbstractTreeViewer
	        		&& _change_tester != null)
	        {
	        	TreeViewerExpansionUpdateHandler.unregisterExpansionProperty((AbstractTreeViewer)viewer, _change_tester);
	        }
	    	super.dispose(viewer, column);
	    }

		private final TreeViewerExpansionUpdateHandler.PropertyChangeTester _change_tester;
		private final PropertyColumn<P>.CellWidthUpdater _width_updater;
	}

	/**
	 * The ILabelProvider methods serve callers that ask by element instead of by cell, using the
	 * same property, formatter and multiple-values text as update.
	 */
	public class PropertyCellLabelProvider extends BasePropertyCellLabelProvider implements ILabelProvider {
		
		protected PropertyCellLabelProvider()
        {
	        super();
        }

		protected PropertyCellLabelProvider(TreeViewerExpansionUpdateHandler.ElementExpansionListener listener)
        {
	        super(listener);
        }

		public Image getImage(Object element) {
			try
			{
				return getImage(element, getProperty(element));
			}
			catch(MultipleValuePropertyException mvpe)
			{
				return null;
			}
		}

		public String getText(Object element) {
			try
			{
				return getStringValue(getProperty(element));
			}
			catch(MultipleValuePropertyException mvpe)
			{
				return TextFactory.getText("(multiple_values)");
			}
		}
	}
}
