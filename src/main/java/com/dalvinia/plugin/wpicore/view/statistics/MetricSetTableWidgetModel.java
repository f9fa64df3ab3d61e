/*
 * Adapts a metric set for the TableManager that MetricSetTable builds: each row element is an
 * ISample from the set, and each cell's text comes from the MetricSetTabularModel chosen in
 * setMetrics, rendered with a PlainContext. setMetrics must run before any other call, because
 * _model and _set are null until then. The editing, key, combo and colour hooks return null or
 * false or do nothing, so the table stays read-only with default styling. The TabularDataProvider
 * methods forward column and row questions to the same model.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManagerListener;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * Supplies the samples of a metric set as read-only table data for a TableManager.
 */
//-------------------
public class MetricSetTableWidgetModel implements TableManagerListener, TabularDataProvider
//-------------------
{
	//---==~<  Overridden SWT event handling methods  >~===========================
	//----------------------
	public void handleEvent(Event e)
	//----------------------
	{
		// not used
	}

	//----------------------
	public RGB getBackground(Object element, int column)
	//----------------------
	{
		// we have no background colors so we always pick the defaults from the parent
		return null;
	}

	//----------------------
	public RGB getForeground(Object element, int columnIndex)
	//----------------------
	{
		// we have no foreground colors so we always pick the defaults from the parent
		return null;
	}

	//----------------------
	public boolean isEditable(Object element, int columnIndex)
	//----------------------
	{
		// table is not editable
		return false;
	}

	//----------------------
	public String getTooltip(Object element, int columnIndex)
	//----------------------
	{
		// Only PAGE_DURATION_DETAIL cells get a tooltip, which shows the cell's own text; here
		// element is a TableItem whose data is the ISample row. Every other column returns an
		// empty string.
		if (_model.getMetricDefinition(columnIndex).equals(PredefinedMetricDefinition.PAGE_DURATION_DETAIL))
			return getText(((TableItem)element).getData(), columnIndex);
		return ""; //$NON-NLS-1$
	}

	//----------------------
	public Image getImage(Object element, int columnIndex)
	//----------------------
	{
		// no images
		return null;
	}

	//----------------------
	public String getText(Object item, int index)
	//----------------------
	{
		// item is the ISample that getElements placed in the table.
		return _model.getValue((ISample) item, index, _context);
	}

	//----------------------
	public Object[] getElements()
	//----------------------
	{
		// The sample list is copied while holding MetricStorageService's modification lock. New
		// samples appear only after another call, as MetricSetTable.update makes.
		synchronized(MetricStorageService.getModificationLock()) {
			return _set.getSampleList().toArray();
		}
	}

	//----------------------
	public void setMetrics(MetricSetDefinition set_def, IMetricSet set)
	//----------------------
	{
		// This is the same as passing null columns.
		setMetrics(set_def, set, null);
	}

	//----------------------
	public void setMetrics(MetricSetDefinition set_def, IMetricSet set, MetricDefinition[] metric_types)
	//----------------------
	{
		_set = set;
		// _set is kept separately because getElements reads samples directly rather than through
		// the model.
		if (metric_types == null)
			_model = new SimpleMetricSetTabularModel(set_def, set);
		else
			_model = new CustomMetricSetTabularModel(set_def, set, metric_types);
	}

	//----------------------
	public boolean validToSave()
	//----------------------
	{
		// Rows are never offered for saving.
		return false;
	}

	//----------------------
	public int getPreferredWidth(int index)
	//----------------------
	{
		// The width, in characters, comes from the renderer's minimum; MetricSetTable multiplies
		// it by its character size.
		return _model.getMetricDefinition(index).getRenderer().getMinimumWidth();
	}

	//----------------------
	public Object getEmptyRowItem()
	//----------------------
	{
		// There is no blank row for new entries.
		return null;
	}

	//----------------------
	public void columnModified(String new_value, Object item, int index)
	//----------------------
	{
		//Do nothing
	}

	//----------------------
	public ComboData getComboItems(int index, int row)
	//----------------------
	{
		return null;
	}

	//----------------------
	public Listener getColumnListener(int column)
	//----------------------
	{
		return null;
	}

	//----------------------
	public void textModified(Object text_widget, int index, int row, String newText)
	//----------------------
	{
		// nothing to do; uneditable row
	}

	//----------------------
	public void columnSelected(int column)
	//----------------------
	{
		// ignored
	}

	//----------------------
	public void keyPressed(KeyEvent e, int index, int column_index, String current_value)
	//----------------------
	{
		// not used
	}

	//----------------------
	public void keyReleased(KeyEvent e, int index, int column_index, String current_value)
	//----------------------
	{
		// not used
	}

	//----------------------
	public void editStarted()
	//----------------------
	{
	}

	//----------------------
	public void editCompleted()
	//----------------------
	{
	}


	//----------------------
	public void initializeItem(Object new_element)
	//----------------------
	{
		//Nothing to do
	}

	//---==~<  TabularDataProvider interface Methods  >~===========================
	//----------------------
	public int getNumberColumns()
	//----------------------
	{
		return _model.getNumberColumns();
	}

	//----------------------
	public int getNumberRows()
	//----------------------
	{
		return _model.getNumberRows();
	}

	//----------------------
	public String getColumnTitle(int col, MetricRenderingContext context)
	//----------------------
	{
		return _model.getColumnTitle(col, context);
	}

	//----------------------
	public String getColumnDescription(int col, MetricRenderingContext context)
	//----------------------
	{
		return _model.getColumnDescription(col, context);
	}

	//----------------------
	public boolean isColumnNumeric(int col)
	//----------------------
	{
		return _model.isColumnNumeric(col);
	}

	//----------------------
	public String getColumnFooter(int col, MetricRenderingContext context)
	//----------------------
	{
		// There are no footer cells.
		return null;
	}

	//----------------------
	public String getValue(int row, int col, MetricRenderingContext context)
	//----------------------
	{
		// This gives row and column indexed access for TabularDataProvider users, unlike getText,
		// which takes the sample itself.
		return _model.getValue(row, col, context);
	}

	//---==~<  Attributes  >~=-====================================================
	private IMetricSet _set;
	private MetricSetTabularModel _model;
	/**
	 * A plain rendering context is used for cell and tooltip text, while MetricSetTable uses its
	 * own PlainContext for the headers.
	 */
	private MetricRenderingContext _context = new PlainContext();
}
