/*
 * Pairs a numeric Spinner with a UnitSelector in the same parent, so that together they edit a
 * Duration as a count plus a unit. Writing a value asks the unit selector to pick a displayed unit
 * in which the count fits under a maximum, and the spinner then shows that scaled count. Reading
 * combines the spinner value with the selected unit. Listeners, enabling and layout data are
 * passed on to both controls.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.dalvinia.util.Duration;
import com.dalvinia.util.Duration.Unit;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

public class DurationSelector {

	private final Spinner _scalar;
	private final UnitSelector _unit_selector;

	public DurationSelector(Composite parent, EnumSet<Unit> units) {
		_scalar = new Spinner(parent, SWT.RIGHT | SWT.BORDER);
		_unit_selector = new UnitSelector(parent, units);
		setMaxScalarByDigits(6);
	}
	
	/**
	 * Computes 10^digits by repeated multiplication and caps both the typed length and the value.
	 * For example, 6 gives a maximum of 999999, and 0 gives a maximum of 0. The power fits in an
	 * int only for up to 9 digits.
	 */
	public void setMaxScalarByDigits(int digits) {
		int abs = 1;
		for(int d = digits; d > 0; d--) {
			abs *= 10;
		}
		_scalar.setTextLimit(digits);
		_scalar.setMaximum(abs - 1);
	}

	public void setMinimumScalarValue(int min) {
		_scalar.setMinimum(min);
	}

	/**
	 * Returns null when the combo has no selected unit, which can only happen when more than one
	 * unit is offered.
	 */
	public Duration getSelection() {
		Unit u = _unit_selector.getSelection();
		if(u == null) {
			return null;
		}
		return new Duration(_scalar.getSelection(),u);
	}

	/**
	 * scaleAndSelect selects the unit in the combo before the count is returned; a value too large
	 * for every unit at the current maximum throws IllegalArgumentException.
	 */
	public void setSelection(Duration d) {
		_scalar.setSelection(_unit_selector.scaleAndSelect(d,_scalar.getMaximum()));
	}

	public void setValueLayoutData(Object ld) {
		_scalar.setLayoutData(ld);
	}

	public void setUnitLayoutData(Object ld) {
		_unit_selector.getControl().setLayoutData(ld);
	}

	public void setLayoutData(Object value, Object unit) { 
		setValueLayoutData(value);
		setUnitLayoutData(unit);
	}
	
	/**
	 * With a single unit only spinner events arrive, because UnitSelector has no combo to attach
	 * to.
	 */
	public void addDurationListener(SelectionListener listener) {
		_scalar.addSelectionListener(listener);
		_unit_selector.addSelectionListener(listener);
	}

	public void setEnabled(boolean enabled) {
		_scalar.setEnabled(enabled);
		_unit_selector.getControl().setEnabled(enabled);
	}

	/**
	 * Scales against maxscalar rather than the spinner's current maximum, because setValues
	 * installs the new limits together with the value. With a null value the spinner starts at
	 * minscalar and the unit is left unchanged; the spinner gets zero decimal digits.
	 */
	public void init(Duration value , int minscalar, int maxscalar, int scalarincrement, int scalarPageIncrement) {
		int scalarvalue = minscalar;
		if (value != null) {
			scalarvalue = _unit_selector.scaleAndSelect(value,maxscalar);
		}
		_scalar.setValues(scalarvalue, minscalar, maxscalar, 0, scalarincrement, scalarPageIncrement);
	}

	public void setToolTipText(String text) {
		_scalar.setToolTipText(text);
	}

	public void setFocus() {
		_scalar.setFocus();
	}
}
