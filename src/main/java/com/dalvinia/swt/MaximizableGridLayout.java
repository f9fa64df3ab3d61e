/*
 * Layout that places a composite's children row by row into equal cells of a fixed rows-by-columns
 * grid, and can enlarge one child over the whole grid while hiding the others. layout records the
 * children, their cell positions, the cell size and the full grid size. maximizeControl and
 * showAllControls reuse those recorded values, so they only take effect after a layout pass.
 */
package com.dalvinia.swt;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class MaximizableGridLayout extends Layout
{
	public MaximizableGridLayout(int rows, int columns)
	{
		_rows = rows;
		_columns = columns;
	}
	public void setMargins(int left, int right, int top, int bottom)
	{
		_left_margin = left;
		_right_margin = right;
		_top_margin = top;
		_bottom_margin = bottom;
	}
	public void setSpacing(int horizontal, int vertical)
	{
		_horiz_spacing = horizontal;
		_vert_spacing = vertical;
	}
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
	{
		// Negative hints, such as SWT.DEFAULT, fall back to 100, so the layout asks for 100x100
		// unless given hints.
		if (wHint < 0)
			wHint = 100;
		if (hHint < 0)
			hHint = 100;
		return new Point(wHint, hHint);
	}
	protected void layout(Composite composite, boolean flushCache)
	{
		Rectangle rect = composite.getClientArea();
		// Example: a width of 320, margins of 10 and 10, spacing of 5 and three columns give (320
		// - (20 + 15)) / 3 = 95 pixels per cell.
		int cell_width = (rect.width - (_left_margin + _right_margin + _horiz_spacing*_columns)) / _columns;
		int cell_height = (rect.height - (_top_margin + _bottom_margin + _vert_spacing*_rows)) / _rows;
		_cell_size = new Point(cell_width, cell_height);
		// Span of all cells with spacing only between them: 3*95 + 2*5 = 295 in the example. The
		// maximized child gets this size.
		_size = new Point((_columns*cell_width) + ((_columns -1)*_horiz_spacing),(_rows*cell_height) + ((_rows -1)*_vert_spacing));
		_controls = composite.getChildren();
		_locations = new Point[_controls.length];
		
		int cell = 0;
		for (int row = 0; row < _rows; row++)
	        for (int col = 0; col < _columns; col++)
	        	if (cell < _controls.length)
	        	{
	        		Control c = _controls[cell];
	        		_locations[cell] = new Point(_left_margin + col*cell_width + col*_horiz_spacing,_top_margin + row*cell_height + row*_vert_spacing);
	        		// the maximized control keeps its full size
	        		if (c != _maximized_control)
	        		{
      					c.setLocation(_locations[cell]);
	        			c.setSize(_cell_size);
	        		}
	        		++cell;
	        	}
		if (_maximized_control != null)
		{
			_maximized_control.setLocation(_left_margin,_top_margin);
			_maximized_control.setSize(_size);
		}
	}
	public void maximizeControl(Control max_control)
	{
		// Before the first layout there are no recorded children, so the request is ignored and
		// nothing is marked maximized.
		if (_controls == null)
			return;
		for (int i = 0; i < _controls.length;++i)
			if (_controls[i] == max_control)
			{
				max_control.setLocation(_left_margin,_top_margin);
				max_control.setSize(_size);
			}
			else
				_controls[i].setVisible(false);
		_maximized_control = max_control;
	}
	public void showAllControls()
	{
		for (int i = 0; i < _controls.length;++i)
			if (_controls[i] == _maximized_control)
			{
				// Puts the child back in the cell and size recorded by the last layout.
				_maximized_control.setLocation(_locations[i]);
				_maximized_control.setSize(_cell_size);
			}
			else
				_controls[i].setVisible(true);
		_maximized_control = null;
	}
	
	private int _rows = 1;
	private int _columns = 1;
	private int _left_margin = 0;
	private int _right_margin = 0;
	private int _top_margin = 0;
	private int _bottom_margin = 0;
	private int _horiz_spacing = 0;
	private int _vert_spacing = 0;
	private Control[] _controls;
	private Point[] _locations;
	private Point _size;
	private Point _cell_size;
	
	private Control _maximized_control = null;
}
