/*
 * Shows the offered Duration units either as a fixed Label, when there is exactly one, or as a
 * read-only drop-down Combo whose item index matches the position in _units. EnumSet.toArray
 * yields constants in ordinal order, so _units stays sorted for the binary searches. Index 0 is
 * treated as the least unit and later indices as larger units. scaleAndSelect is the path
 * DurationSelector uses to turn a Duration into a unit choice and a count.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Duration.Unit;

import java.util.Arrays;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class UnitSelector {

	/**
	 * Exactly one of _label and _control is non-null, as decided by the size of the unit set in
	 * the constructor.
	 */
	private Label _label;
	private Combo _control;
	private Unit[] _units;

	public UnitSelector(Composite parent, EnumSet<Unit> units) {
		if(units.size() == 1) {
			_label = new Label(parent,SWT.NONE);
		} else {
			_control = new Combo(parent,SWT.DROP_DOWN | SWT.READ_ONLY);
		}
		setUnits(units);
	}

	/**
	 * In label mode the only unit is returned. A combo with nothing selected returns null.
	 */
	public Unit getSelection() {
		if(_control == null) {
			return _units[0];
		}
		int idx = _control.getSelectionIndex();
		if(idx < 0) return null;
		return _units[idx];
	}

	public Control getControl() {
		return _control != null ? _control : _label;
	}

	private void setUnits(EnumSet<Unit> unit_set) {
		if(unit_set.isEmpty()) {
			throw new IllegalArgumentException("At least one unit must be available");
		}
		setUnits(unit_set.toArray(new Unit[unit_set.size()]));
	}

	private void setUnits(Unit[] units) {
		String[] unit_names = new String[units.length];
		for(int u = units.length - 1; u >= 0; u--) {
			unit_names[u] = units[u].toString();
		}
		if (_control != null) {
			_control.setItems(unit_names);	
		}
		if (_label != null) {
			_label.setText(unit_names[0]);
		}
		_units = units;
	}

	/**
	 * binarySearch returns -(insertion point) - 1 when the unit is absent, and XOR with -1 is its
	 * bitwise complement. For example, -3 becomes 2. Only combo mode can insert a unit; label mode
	 * throws for any unit it is not showing.
	 */
	public void setSelection(Unit selection, boolean addIfMissing) {
		int index = Arrays.binarySearch(_units,selection);
		if(index < 0) {
			if(addIfMissing && _control != null) {
				// recover the insertion point from the binary search result
				index ^= -1;
				setUnits(ArrayUtils.insert(_units,selection,index));
			} else {
				throw new IllegalArgumentException("Selector not displaying unit " + selection);
			}
		}
		if (_control != null) {
			_control.select(index);
		}
	}

	/**
	 * An undisplayed unit falls back to the next smaller displayed unit: insertion point 2 uses
	 * index 1, and insertion point 0 uses index 0. The loop then steps to larger units while
	 * |value| > max, for example from 1500000 at index 0 to the value at index 1. Running past the
	 * last unit ends in IllegalArgumentException. The final cast is within int range because
	 * |value| <= max.
	 */
	int scaleAndSelect(Duration d, int max) {
		int unit = Arrays.binarySearch(_units, d.units);
		long value = d.value;
		if(unit < 0) {
			// unit not displayed: fall back to the next smaller displayed unit, if any
			unit ^= -1;
			if(unit != 0) {
				--unit;
			}
			value = d.getValue(_units[unit]);
		}
		// move to larger units until the value fits
		while(Math.abs(value) > max) {
			try {
				value = d.getValue(_units[++unit]);
			} catch(ArrayIndexOutOfBoundsException oob) {
				throw new IllegalArgumentException("Value (" + d + ") must be less than " + new Duration(max,_units[_units.length - 1]));
			}
		}
		if (_control != null) {
			_control.select(unit);
		}
		return (int)value;
	}

	public Unit getGreatestUnit() {
		return _units[_units.length - 1];
	}

	public Unit getLeastUnit() {
		return _units[0];
	}

	/**
	 * With only a label there is no control to listen to, so the listener is ignored.
	 */
	public void addModifyListener(ModifyListener listener) {
		if (_control != null) {
			_control.addModifyListener(listener);
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		if (_control != null) {
			_control.addSelectionListener(listener);
		}
	}	
}
