/*
 * Shows a read-only drop-down of metric definitions gathered from one or more metric sets, sorted
 * by name, with a trailing None entry, and reports choices to registered MetricChooserListener
 * objects. A setSource overload rebuilds _metric_defs, then fill repopulates the combo and decides
 * which metric stays selected, falling back from the current choice to the default and then to the
 * first entry. User picks arrive through widgetSelected, which maps the combo index straight into
 * _metric_defs because fill adds names in that list's order. Notifications go through the
 * _listener proxy obtained from _listener_manger.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class MetricChooser extends Composite implements SelectionListener
{
	//---==~<  Class-level Attributes  >~==-------------------------------------
	//---==~<  Instance Attributes  >~==----------------------------------------
	//----------------------
	protected void checkSubclass()
	//----------------------
	{
		// allow subclassing
	}

	//----------------------
	private void fill()
	//----------------------
	{
		// prior_selection is kept so that fill notifies listeners only when the resolved selection
		// differs from the one before.
		MetricDefinition prior_selection = _current_selection;
		MetricDefinition selection = _current_selection;
		// A null selection skips both fallbacks and ends up as the None entry.
		if (!_metric_defs.contains(selection) && (selection != null))
			{
			selection = _default_selection;
			}
		// Reached only when neither the current nor the default metric is in the new list, so the
		// first sorted entry is taken; an empty list makes get(0) throw, which leaves no
		// selection.
		if (!_metric_defs.contains(selection) && (selection != null))
			{
			try
				{
				selection = _metric_defs.get(0);
				_current_selection = selection;
				}
			catch (Exception e)
				{
				selection = null;
				_current_selection = null;
				}
			}
		else
			_current_selection = selection;
		// This is -1 when selection is null, which makes the combo select the None entry below.
		int selection_index = _metric_defs.indexOf(selection);
		// Items are re-added in _metric_defs order, so combo index i names _metric_defs.get(i) and
		// None sits at index _metric_defs.size().
		_chooser.removeAll();
		for (MetricDefinition metric_def : _metric_defs)
			{
			_chooser.add(metric_def.getName());
			}
		_chooser.add(TextFactory.getText("None"));
		if (selection_index >= 0)
			_chooser.select(selection_index);
		else
			_chooser.select(_chooser.getItemCount() - 1);
		_chooser.setEnabled(_chooser.getItemCount() > 0);

		// This is a reference comparison. For example, if a new source lacks the current metric
		// but has the default, listeners receive the default and its index in _metric_defs.
		if (prior_selection != _current_selection)
			_listener.metricSelected(_current_selection, selection_index);
	}

	//----------------------
	public void setSource(MetricSetDefinition set_def)
	//----------------------
	{
		// The array overload resets _original_set to null and fills once, so the single set must
		// be assigned afterwards for getSelectedMetricIndex to work.
		setSource(new MetricSetDefinition[]{set_def});
		_original_set = set_def;
		fill();
	}

	//----------------------
	public void setSource(MetricSetDefinition set_def, MetricDefinition definition)
	//----------------------
	{
		// The array overload first fills with the old selection; the second fill then applies the
		// given definition as both default and current.
		setSource(new MetricSetDefinition[]{set_def});
		_original_set = set_def;
		_default_selection = definition;
		_current_selection = definition;
		fill();
	}

	//----------------------
	public void setSource(MetricSetDefinition[] set_defs)
	//----------------------
	{
		// Nulled here so that getSelectedMetricIndex rejects multi-set sources.
		_original_set = null;
		_metric_defs = new ArrayList<MetricDefinition>();
		if (set_defs != null) for (MetricSetDefinition set_def : set_defs)
			{
			for (MetricDefinition metric_def : set_def.getDefinitionList())
				{
				// A metric that appears in several sets is kept once, compared by equals. With
				// _filter_chartable set, only numeric metrics other than ELAPSED_TIME pass.
				if (!_metric_defs.contains(metric_def) && (!_filter_chartable || (metric_def.isNumeric() && !metric_def.equals(PredefinedMetricDefinition.ELAPSED_TIME))))
					{
					_metric_defs.add(metric_def);
					}
				}
			}
		// Names are ordered case-insensitively, so "bytes" sorts before "Duration".
		Collections.sort(_metric_defs, new Comparator<MetricDefinition>()
		{
		//----------------------
		public int compare(MetricDefinition left, MetricDefinition right)
		//----------------------
			{
			return left.getName().compareToIgnoreCase(right.getName());
			}
		});
		fill();
	}

	//----------------------
	public MetricDefinition getSelectedMetric()
	//----------------------
	{
		return _current_selection;
	}

	//----------------------
	public int getSelectedMetricIndex()
	//----------------------
	{
		// The index is looked up in the original set's own order, which may differ from the sorted
		// combo order.
		if (_original_set == null)
			throw new IllegalArgumentException(
					"This method is only valid when setSource() is passed a single MetricSetDefinition");
		return _original_set.findDefinitionIndex(_current_selection);
	}

	//---==~<  Event listeners  >~==--------------------------------------------
	//----------------------
	public void widgetDefaultSelected(SelectionEvent e) // not used
	//----------------------
	{
	}

	//----------------------
	public void widgetSelected(SelectionEvent e)
	//----------------------
	{
		if (e.getSource() == _chooser)
			{
			int index = _chooser.getSelectionIndex();
			// The last item is always the None entry that fill appends.
			if (_chooser.getSelectionIndex() == (_chooser.getItemCount() - 1)) // "none"
				{
				// Listeners are told before _current_selection changes, so a listener calling
				// getSelectedMetric during the call still sees the previous metric. Here index
				// equals _metric_defs.size(), unlike the -1 that fill reports for None.
				_listener.metricSelected(null, index);
				_current_selection = null;
				}
			else
				{
				MetricDefinition metric_def = _metric_defs.get(index);
				_listener.metricSelected(metric_def, index);
				_current_selection = metric_def;
				}
			}
	}

	// Listeners are registered with the MethodDispatcher that backs _listener.
	//----------------------
	public void addMetricChooserListener(MetricChooserListener listener)
	//----------------------
	{
		_listener_manger.addTarget(listener);
	}

	//----------------------
	public void removeMetricChooserListener(MetricChooserListener listener)
	//----------------------
	{
		_listener_manger.removeTarget(listener);
	}

	//---==~<  State Attributes  >~==-------------------------------------------
	//---==~<  Utility  >~==----------------------------------------------------
	//---==~<  Constructors / Initializers  >~==--------------------------------

	//----------------------
	public MetricChooser(Composite parent, MetricDefinition default_metric, boolean filter_chartable)
	//----------------------
	{
		super(parent, SWT.NONE);
		// Until a setSource overload runs, getSelectedMetric returns this default and _metric_defs
		// stays null.
		_default_selection = default_metric;
		_current_selection = default_metric;
		_filter_chartable = filter_chartable;
		setLayout(new BorderLayout());
		_chooser = new Combo(this, SWT.READ_ONLY);
		_chooser.setLayoutData(BorderLayout.NORTH);
		_chooser.addSelectionListener(this);
	}

	//---==~<  Attributes  >~==-------------------------------------------------
	private MethodDispatcher _listener_manger = new MethodDispatcher(MetricChooserListener.class);
	/**
	 * Calls on this proxy are the only way fill and widgetSelected notify listeners.
	 */
	protected MetricChooserListener _listener = (MetricChooserListener)MethodDispatcher.getImplementation(_listener_manger);
	private boolean _filter_chartable;
	private Combo _chooser;
	private MetricDefinition _default_selection;
	private MetricDefinition _current_selection;
	private List<MetricDefinition> _metric_defs;
	private MetricSetDefinition _original_set;
	//---==~<  Constants  >~==--------------------------------------------------
	//---==~<  Inner classes (if any)  >~==-------------------------------------

}
