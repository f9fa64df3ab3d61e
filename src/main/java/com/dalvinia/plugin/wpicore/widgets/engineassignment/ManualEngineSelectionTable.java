/*
 * Shows every engine from an IManualEngineSelectionModel as a row in a checkbox table and keeps
 * the two in step. Check clicks go to ManualEngineCheckStateListener, while change events from the
 * model refresh the table and tell the engine-count dispatcher. setSelectionCount raises or lowers
 * the number of checked engines to a target.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ManualEngineSelectionTable extends EngineSelectionViewer {
	public ManualEngineSelectionTable(Composite parent, final IManualEngineSelectionModel model) {
		_model = model;
		_viewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
		_viewer.setLabelProvider(new EngineAssignmentElementNameLabelProvider());
		_viewer.setContentProvider(new ManualEngineModelContentProvider());
		_viewer.setCheckStateProvider(new AbstractEngineAssignmentCheckStateProvider());
		_viewer.addCheckStateListener(
			new ManualEngineCheckStateListener(_model, getEngineCountDispatcher()));
		_viewer.setUseHashlookup(true);
		_viewer.setInput(model);
		// Model changes such as engines added or removed by the manager are shown by a full
		// refresh, then the count listeners are told.
		model.addListener(new ModelChangedListener() {
			@Override
			public void modelBackgroundChanged(IManualEngineSelectionModel model) {
				_viewer.refresh();
				getEngineCountDispatcher().engineSelectionChanged();
			}
		});
	}
	
	@Override
	public int countSelectedEngines() {
		return _model.getEnabledEngines().size();
	}
	
	@Override
	public Control getControl() {
		return _viewer.getControl();
	}
	
	/**
	 * Returns how far the target could not be met. Example: 3 engines checked, target 1, so delta
	 * is -2; the last two checked engines are unchecked and 0 is returned. With 2 of 3 checked and
	 * target 5, one engine is checked and 2 is returned.
	 */
	@Override
	public int setSelectionCount(int count) {
		List<SingleEngineAssignmentSelection> selected_engines = _model.getEnabledEngines();
		int delta = count - selected_engines.size();
		if (delta == 0) { return 0; }
		final int start_delta = delta;
		if (delta < 0) {
			// Keeps the first count checked engines, in getEnabledEngines order, and unchecks the
			// rest.
			List<SingleEngineAssignmentSelection> to_disable = selected_engines.subList(count, selected_engines.size());
			for (AbstractEngineAssignmentSelection engine : to_disable) {
				engine.setEnabled(false);
				_viewer.setChecked(engine, false);
				delta++;
			}
		}
		else {
			// Checks unchecked engines in list order, local engine last, until the shortfall is
			// gone.
			for (SingleEngineAssignmentSelection engine : _model.getAllEngines()) {
				if (!engine.getEnabled()) {
					engine.setEnabled(true);
					_viewer.setChecked(engine, true);
					delta--;
					if (delta == 0) { break; }
				}
			}
		}
		// Listeners are told only when at least one engine changed.
		if (start_delta != delta) { fireEngineSelectionsChanged(); }
		return delta;
	}
	
	@Override
	public void configure(EngineAssignmentConfigurationBuilder builder) {
		_model.configure(builder);
	}
	
	final CheckboxTableViewer _viewer;
	@Override
	public boolean showGetMoreEnginesHint() { return false; }
	private final IManualEngineSelectionModel _model;
	@Override
	public void setReadOnly(boolean readonly) { _viewer.getTable().setEnabled(!readonly); }
}
