/*
 * Shows a labelled pair of read-only combos: one lists the repository's datasets, the other lists
 * the fields of the chosen dataset. The chosen pair is reported as a ParamID to a single listener.
 * Picking a dataset refills the field combo through fillInField and reports the new pair. Picking
 * a field reports it with the current dataset. While the control is enabled, focus loss on either
 * combo reaches the same updateSelection path through handleEvent. _origDataset holds the last
 * dataset reported, so dataset events that change nothing are dropped.
 */
package com.dalvinia.swt;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class DatasetParameterSelector extends Composite implements Listener, SelectionListener {
	/** This class manages the display of dataset and field selection.
	 *  Usage - 
	 *    dsp = new DatasetParameterSelector(parent, repo, DSPSelectionListener)
	 *  @param repo - needed in order to access the datasets and fields.
	 *  @param selection_listener - listens for mouse selection of field.
	 */
	@Override
	public void setEnabled(boolean val) {
		_dataset.setEnabled(val);
		_field.setEnabled(val);
		_datasetLabel.setEnabled(val);
		_fieldLabel.setEnabled(val);
		// Enabling attaches this object as the FocusOut listener on both combos. Disabling
		// detaches it and clears _origDataset, so after re-enabling the next dataset event is
		// reported even if the name is unchanged.
		if (val) {
			this.addComboListener(SWT.FocusOut, this);
		} else {
			this.removeComboListener(SWT.FocusOut, this);
			_origDataset = null;
		}
	}
	public void addComboListener(int event, Listener listener) {
		_dataset.addListener(event, listener);
		_field.addListener(event, listener);
	}
	public void removeComboListener(int event, Listener listener) {
		_dataset.removeListener(event, listener);
		_field.removeListener(event, listener);
	}

	/**
	 * The dataset combo is filled in repository order, with the first dataset and its first field
	 * selected. The selector then starts disabled, so the user can change nothing until
	 * setEnabled(true) or setReplaceWith is called.
	 */
	public DatasetParameterSelector(Composite parent, Repository repo, DatasetParameterSelectorListener selection_listener) {
		super(parent, SWT.NONE);
		_repo			= repo;
		_listener		= selection_listener;
		this.setLayout(new GridLayout(2, false));

		_datasetLabel	= new Label(this, SWT.NONE);
		_datasetLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_choice"));
		_datasetLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		_dataset	= new CCombo(this, SWT.BORDER|SWT.READ_ONLY);
		_dataset.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_dataset.addSelectionListener(this);

		_fieldLabel	= new Label(this, SWT.NONE);
		_fieldLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_field"));
		_fieldLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		_field		= new CCombo(this, SWT.BORDER|SWT.READ_ONLY);
		_field.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_field.addSelectionListener(this);
		
		for (DataSet ds : repo.getDatasetList()) {
			_dataset.add(ds.getName());
		}
		// On an empty dataset list select(0) selects nothing, so fillInField finds index -1 and
		// leaves the field combo empty.
		_dataset.select(0);
		fillInField();
		setEnabled(false);
		layout();
	}

	/**
	 * Rebuilds the field combo from the selected dataset, with redraw suspended and then restored
	 * on every return path. The combo stays empty when no dataset is selected or the repository
	 * has no dataset of that name. Otherwise the first field ends up selected, or none if the
	 * dataset has no fields.
	 */
	private void fillInField() {
		_field.setRedraw(false);
		_field.removeAll();
		_field.select(-1);
		int idx		= _dataset.getSelectionIndex();
		if (idx < 0) {
			_field.setRedraw(true);
			return;
		}
		String name	= _dataset.getItem(idx);
		if (name == null) {
			_field.setRedraw(true);
			return;
		}
		DataSet ds	= _repo.getDataset(name);
		if (ds == null) {
			_field.setRedraw(true);
			return;
		}
		_field.setItems(ds.getFieldNames());
		_field.deselectAll();
		_field.redraw();
		layout();
		this.redraw();
		_field.setRedraw(true);
		// updateSelection relies on this first-field selection when it reports a dataset change
		// together with a field.
		_field.select(0);
	}
	
	/**
	 * Shows an existing parameter without notifying the listener. It enables the widgets but does
	 * not attach the FocusOut listener. If no dataset name matches, the previous dataset stays
	 * selected and its fields are loaded. If no field matches, fillInField's first field stays
	 * selected.
	 */
	public void setReplaceWith(ParamID param) {
		if (_debug_progress)
			Debug.log.out("DatasetParameterSelector.setReplaceWith(ParamID) - "+param.toString());
		String items[] = _dataset.getItems();
		_dataset.setEnabled(true);
		_field.setEnabled(true);
		_datasetLabel.setEnabled(true);
		_fieldLabel.setEnabled(true);
		// There is no break, so with duplicate names the last match is selected and recorded.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(param.getDataset())) {
				_dataset.select(i);
				_origDataset = _dataset.getItem(i);
			}
		}
		fillInField();	
		items = _field.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(param.getField())) {
				_field.select(i);
			}
		}	
	}
	/**
	 * After this, getSelectedParamID returns null and validDatasetSelected returns false; the
	 * listener is not told.
	 */
	public void clearSelection() {
		_field.removeAll();
		_dataset.deselectAll();
	}
	/**
	 * Only FocusOut events from the two combos are acted on. Leaving the field combo re-reports
	 * the pair, but leaving the dataset combo reports only if the dataset changed since the last
	 * report.
	 */
	public void handleEvent(Event event) {
		if (event.type == SWT.FocusOut) {
			if (_debug_progress) {
				Debug.log.out("DatasetSelection.handleEvent() - FocusOut, widget: "+event.widget.toString());
			}
			if ((event.widget == _dataset) || (event.widget == _field)) {
				updateSelection((CCombo)event.widget);
			}
		}
	}
	/**
	 * A dataset event notifies only when the name differs from _origDataset; for example, choosing
	 * 'orders' twice notifies once. A field event notifies every time a dataset is also selected,
	 * even if the field is unchanged.
	 */
	private void updateSelection(CCombo combo) {
		if (_debug_progress) {
			Debug.log.out("DatasetParameterSelector.updateSelection() -");
		}
		if (combo == _dataset) {
			// all field updates will result in the field being emptied.
			if (_dataset.getSelectionIndex() < 0) { return; }
			String value	= _dataset.getItem(_dataset.getSelectionIndex());
			if (value.equals(_origDataset)) { return; }
			fillInField();
			_origDataset = value;
			if (_debug_progress) {
				 Debug.log.out("DatasetParameterSelector.updateSelection() - _origDataset = "+value);
			}
			// Reports the new dataset together with the first field, which fillInField just
			// selected, or a null field when the dataset has no fields.
			String field	= (_field.getSelectionIndex() < 0) ? null : _field.getItem(_field.getSelectionIndex());
			ParamID pid	= new ParamID(_dataset.getItem(_dataset.getSelectionIndex()), field);
			if (_listener != null) {
				_listener.updateDataset(pid, this);
			}
		} else if (combo == _field) {
			if (_field.getSelectionIndex() < 0) { return; }
			String value	= _field.getItem(_field.getSelectionIndex());
			if (_dataset.getSelectionIndex() >= 0) {
				if (_debug_progress) {
					Debug.log.out("DatasetParameterSelector.updateSelection() - update selected dataset, field = "+value);
				}
				ParamID pid	= new ParamID(_dataset.getItem(_dataset.getSelectionIndex()), value);
				if (_listener != null) {
					_listener.updateDataset(pid, this);
				}
			}
		}
	}
	/**
	 * Returns null unless both combos have a selection; otherwise the ParamID is built from the
	 * two selected item texts.
	 */
	public ParamID getSelectedParamID() {
		ParamID pid	= null;
		if (_dataset.getSelectionIndex() < 0) { return pid; }
		if (_field.getSelectionIndex() < 0) { return pid; }
		String value	= _field.getItem(_field.getSelectionIndex());
		pid	= new ParamID(_dataset.getItem(_dataset.getSelectionIndex()), value);
		return pid;
	}
	/**
	 * Both combos share updateSelection; selection events from any other widget are ignored.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == _dataset) {
			if (_debug_progress) {
				Debug.log.out("DatasetParameterSelector.widgetSelected() - dataset");
			}
			updateSelection((CCombo)(e.widget));
		} else if (e.widget == _field) {
			if (_debug_progress) {
				Debug.log.out("DatasetParameterSelector.widgetSelected() - field");
			}
			updateSelection((CCombo) e.widget);
		}
	}

	/**
	 * Default selection triggers no update; only widgetSelected and focus loss do.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * True exactly when getSelectedParamID would return a non-null ParamID.
	 */
	public boolean validDatasetSelected() {
		if (_dataset.getSelectionIndex() < 0) { return false; }
		if (_field.getSelectionIndex() < 0) { return false; }
		return true;
	}
	private Label						_datasetLabel;
	private Label						_fieldLabel;
	private CCombo						_dataset;
	private CCombo						_field;
	/**
	 * Last dataset reported to the listener or set by setReplaceWith; null at start and after
	 * disabling.
	 */
	private String 						_origDataset;
	private DatasetParameterSelectorListener	_listener;
	private Repository					_repo;
	/**
	 * Read once at class load from the debug state 'DatasetSelection.progress'; it gates all trace
	 * output in this class.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("DatasetSelection.progress");
}
