/*
 * Adapts a dataset parameter selector to the data-source editor interface. setSource preselects
 * the parameter of an existing dataset source, and getSource builds a new dataset source from the
 * current selection. Selection changes reach listeners through fireChangeEvent, and only when the
 * editor is not read-only.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.param.ParamID;
import com.dalvinia.swt.DatasetParameterSelector2;
import com.dalvinia.swt.DatasetParameterSelectorListener;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DatasetDatasourceEditor extends DatasourceEditor implements DatasetParameterSelectorListener
{
	public DatasetDatasourceEditor(DatasourceEditorInitializationContext context,
			   					   Composite parent)
	{
		super(context,parent);
		
		_dataset_selector = new DatasetParameterSelector2(parent,context._repository,context._testcase); 
		
		// When read-only, the listener is never registered, so selection changes never fire change
		// events.
		if (context._read_only)
		{
			SwtUtils.setEnabledRecursive(_dataset_selector.getControl(),false);
		}
		else
		{
			_dataset_selector.setAutoRememberUserSelection(true);
			_dataset_selector.addListener(this);
		}
	}
	
	@Override
	public void setSource(DatasourceEditorSelectionContext context)
	{
		_dataset_selector.setFieldNameHint(context.getName());
		final DataSource source = context.getSource();
		// A source of any other type resets the selector to its initial selection instead of
		// preselecting a parameter.
		if (source instanceof DatasetParameterSource)
		{
			_dataset_selector.setParameter(((DatasetParameterSource) source).getParamID());
		}
		else
		{
			_dataset_selector.initDatasetSelection();
		}
	}

	@Override
	public DataSource getSource()
	{
		// Returns null while nothing is selected. Otherwise it returns a new source object on each
		// call.
		final ParamID param = _dataset_selector.getParameter();
		if (param == null)
		{
			return null;
		}
		return new DatasetParameterSource(param);
	}

	@Override
	public Control getControl()
	{
		return _dataset_selector.getControl();
	}
	
	@Override
	public void updateDataset(ParamID paramId,Object source)
	{
		// The arguments are ignored. Listeners are expected to read the new value back through
		// getSource.
		fireChangeEvent();
	}
	
	private final DatasetParameterSelector2 _dataset_selector;
}
