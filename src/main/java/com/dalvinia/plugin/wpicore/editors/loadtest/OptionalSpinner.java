/*
 * Pairs a read-only two-item combo with a spinner so a caller can pick either a fixed default
 * value or a custom number. Choosing the second combo item shows the spinner. getSelection returns
 * the stored default while the first item is selected and the spinner value otherwise.
 * setSelection maps a value back onto that choice. Each listener passed to addSelectionListener is
 * registered on both widgets.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

/**
 * The purpose of this class is to provide a combo box to select either automatic or
 * custom setting.
 *
 */
public class OptionalSpinner {
	
	private int _default_value;

	private Combo _combo;
	private Spinner _spinner;
	
	private Composite _composite;
	
	/**
	 * Builds no widgets and adds no wrapper, so embed can place the combo and spinner straight
	 * into the parent and leave its layout to the caller.
	 */
	public OptionalSpinner(Composite parent) {
		_composite = parent;
	}
	
	/**
	 * Wraps both widgets in a new two-column child so the combo and spinner sit side by side.
	 */
	public OptionalSpinner(Composite parent, String default_name, String name, final int default_value) {
		_composite = new Composite(parent, SWT.NONE);
		_composite.setLayout(new GridLayout(2, false));
		buildSpinner(default_name, name, default_value);
	}
	
	public static OptionalSpinner embed(Composite parent, String default_name, String name, final int default_value) {
		OptionalSpinner result = new OptionalSpinner(parent);
		result.buildSpinner(default_name, name, default_value);
		return result;
	}
	
	private void buildSpinner(String default_name, String name, final int default_value) {
		_combo = new Combo(_composite, SWT.READ_ONLY);
		_combo.add(default_name);
		_combo.add(name);
		_combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_spinner = new Spinner(_composite, SWT.BORDER);
		_spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_spinner.setVisible(false);
		
		_default_value = default_value;
		
		// The internal listener goes through addSelectionListener, so it also runs on spinner
		// changes, where it just reapplies the same visibility.
		addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				_spinner.setVisible(_combo.getSelectionIndex()==1);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}});
	}
	
	public int getSelection() {
		// A combo with nothing selected yet reports index -1, which falls through to the spinner
		// value.
		if(_combo.getSelectionIndex()==0)
			return _default_value;
		return _spinner.getSelection();
	}
	
	public Composite getControl() {
		return _composite;
	}
	
	public Spinner getSpinner() {
		return _spinner;
	}
	
	public Combo getCombo() {
		return _combo;
	}
	
	public void addSelectionListener(SelectionListener listener) {
		_spinner.addSelectionListener(listener);
		_combo.addSelectionListener(listener);		
	}
	
	public void setSelection(int value) {
		// A value equal to the default selects the first item even if it was meant as custom; for
		// example, with default 10, setSelection(10) selects the first entry and hides the
		// spinner.
		if(value==_default_value) {
			_combo.select(0);
			_spinner.setVisible(false);
		}
		else {
			_combo.select(1);
			_spinner.setSelection(value);
			_spinner.setVisible(true);
		}
	}
}
