/*
 * Displays one metric set in a composite, either as a table of samples or, when the set defines no
 * metrics, as a centred help button and message. setMetricSet disposes whatever was shown before
 * and picks, from the concrete set definition type, which columns the MetricSetTableWidgetModel
 * should expose. It then hands the model to a TableManager, which builds the table. After that,
 * update and scrollToBottom act on the same manager, and clearSelection empties the table while
 * keeping its widget.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.table.TableManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

//-------------------
public class MetricSetTable extends Composite implements SelectionListener
//-------------------
{
	//---==~<  Instance Attributes  >~==----------------------------------------

	//----------------------
	public MetricSetDefinition getSetDefinition()
	//----------------------
	{
		return _set_def;
	}

	//----------------------
	public void setMetricSet(MetricSetDefinition set_def, IMetricSet set)
	//----------------------
	{
		_set_def = set_def;
		// Each call creates exactly one of the table or the message area, so disposing the old one
		// first leaves a single child in this composite.
		cleanupDisplayWidgets();

		if (set_def.getNumberDefinitions() == 0)
			{
			_message_area = new Composite(this, SWT.NONE);
			_message_area.setLayout(new CenterLayout());

			Composite control_area = new Composite(_message_area, SWT.NONE);
			control_area.setLayout(new RowLayout());
			ImageButton help_button = new ImageButton(control_area,
					WPImageCache.getInstance().getImage("help.gif"));
			help_button.setToolTipText(TextFactory.getText("Click_for_details..."));
			// This composite's widgetSelected opens the help topic for any event, so the help
			// button is the only widget that registers it.
			help_button.addSelectionListener(this);

			Label label = new Label(control_area, SWT.NONE);
			label.setText(TextFactory.getText("MetricSetTable.no_metrics"));
			// The new children need a layout pass before they get their sizes.
			layout();
			}
		else
			{
			_table_model = new MetricSetTableWidgetModel();
			if (set_def instanceof TestSummaryMetricDefinition)
				{
				// A summary that lacks AVG_PAGE_DUR gets the PRE34_SUMMARY_METRICS columns instead
				// of the default ones.
				if (set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0)
					{
					_table_model.setMetrics(set_def, set, PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
					}
				else
					{
					_table_model.setMetrics(set_def, set,
							PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
					}
				}
			else if (set_def instanceof ServerMetricDefinition)
				{
				// Null columns make the model show the set through SimpleMetricSetTabularModel.
				_table_model.setMetrics(set_def, set, null);
				}
			else if (set_def instanceof EngineMetricSetDefinition)
				{
				_table_model.setMetrics(set_def, set, null);
				}
			else if (set_def instanceof ProfileEntryMetricSetDefinition)
				{
				_table_model.setMetrics(set_def, set,
						PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
				}
			else if (set_def instanceof PageMetricSetDefinition)
				{
				_table_model.setMetrics(set_def, set, null);
				}
			else
				{
				_table_model.setMetrics(set_def, set,
						PredefinedMetricDefinition.DEFAULT_TXN_METRICS);
				}

			MetricRenderingContext context = new PlainContext();
			ColumnData[] column = new ColumnData[_table_model.getNumberColumns()];
			for (int i = 0; i < column.length; i++)
				{
				// Model widths are counted in characters; for example, a renderer minimum of 10
				// with _char_size 7 gives 70.
				int preferred_width = _char_size * _table_model.getPreferredWidth(i);
				column[i] = new ColumnData(_table_model.getColumnTitle(i, context),
						_table_model.getColumnDescription(i, context), false, preferred_width,
						false, false, true, SWT.RIGHT, false, preferred_width);
				}

			_table_manager = new TableManager(_table_model);
			_table = _table_manager.createTable(this, column, SWT.FULL_SELECTION, false);
			layout();
			// The rows are a snapshot of the samples at this moment; update reloads them.
			_table_manager.setInput(_table_model.getElements());
			}
	}

	//---==~<  'Private' Methods  >~===============================================
	//----------------------
	private void cleanupDisplayWidgets()
	//----------------------
	{
		// The else-if relies on setMetricSet never leaving both widgets alive at once.
		if (_table != null)
			{
			_table.dispose();
			_table = null;
			}
		else if (_message_area != null)
			{
			_message_area.dispose();
			_message_area = null;
			}
	}

	//---==~<  Public Methods  >~==----------------------------------------------
	//----------------------
	public void update()
	//----------------------
	{
		// Both are null before the first non-empty set is shown, and clearSelection nulls the
		// model, so this does nothing in either case.
		if (_table_manager != null && _table_model != null)
			_table_manager.setInput(_table_model.getElements());
	}

	//----------------------
	public void scrollToBottom()
	//----------------------
	{
		// Does nothing until a non-empty set has been shown.
		if (_table_manager != null)
			_table_manager.scrollToBottom();
	}

	// widgetSelected
	//----------------------
	public void widgetSelected(SelectionEvent e)
	//----------------------
	{
		// in this class we only deal with Help buttons
		PlatformUI.getWorkbench().getHelpSystem()
				.displayHelp("com.dalvinia.analyzer.help.transaction_metrics");
	}

	//----------------------
	public void widgetDefaultSelected(SelectionEvent e) // not used
	//----------------------
	{
	}

	//----------------------
	public void clearSelection()
	//----------------------
	{
		// The manager and the table widget are kept; only their rows are cleared.
		_set_def = null;
		_table_model = null;
		try
			{
			// The manager stays null until a non-empty set has been shown.
			if (_table_manager != null)
				_table_manager.setInput(new Object[0]);
			}
		catch (SWTException e)
			{
			// the table is already disposed; nothing to clear
			}
	}

	//---==~<  Constructors / Initializers  >~==--------------------------------
	//----------------------
	public MetricSetTable(Composite parent, int char_size)
	//----------------------
	{
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		// This scale is applied to each column's preferred width in characters.
		_char_size = char_size;
	}

	//---==~<  Attributes  >~==-------------------------------------------------
	private MetricSetDefinition _set_def;
	private MetricSetTableWidgetModel _table_model;
	/**
	 * This is null whenever the message area, or nothing at all, is shown.
	 */
	private Table _table = null;
	private int _char_size;
	private TableManager _table_manager;
	private Composite _message_area = null;
}
