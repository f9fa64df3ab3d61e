/*
 * Provides a FillMethodPanel for configuring a ListDataGenerator: which named list to use, whether
 * to randomize, and a case edit mode. The constructor restores these choices from a previous
 * ListDataGenerator if one is given; otherwise it restores only the list index saved in per-class
 * settings. dispose stores the selected list index for the next panel, and getGenerator builds a
 * new generator from the current widget states.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.ListDataGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ListFillPanel extends FillMethodPanel {

	public ListFillPanel(Composite parent, DataGenerator previous_generator) {
		super(parent,previous_generator);

		setLayout(new GridLayout(2,false));
		
		// Stays null for any other generator type and for a null previous_generator, since
		// instanceof is false for null.
		ListDataGenerator generator = null;
		if (previous_generator instanceof ListDataGenerator) {
			generator = (ListDataGenerator) previous_generator;
		}
		
		Label label = new Label(this,SWT.NONE);
		label.setText(TextFactory.getText("List"));
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		_list_selector = new Combo(this,SWT.DROP_DOWN | SWT.READ_ONLY);
		_list_selector.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		String[] list_names = ListDataGenerator.getListNames();
		for (int i=0;i<list_names.length;i++) _list_selector.add(list_names[i]);
		
		if (generator!=null) {
			_list_selector.select(ListDataGenerator.getIndex(generator));
		} else {
			try {
				// The settings are keyed by the simple class name; a stored value that is not a
				// valid number falls back to the first list.
				int last_list = WpiCore.getDefault().getSettings(getClass().getSimpleName()).getInt(LAST_LIST);
				_list_selector.select(last_list);
			} catch (NumberFormatException e) {
				_list_selector.select(0);
			}
		}
		
		_randomize_button = new Button(this,SWT.CHECK);
		_randomize_button.setLayoutData(new GridData(SWT.BEGINNING,GridData.CENTER,false,false,2,1));
		_randomize_button.setText(TextFactory.getText("Randomize"));
		
		// A fresh panel leaves Randomize unchecked.
		if (generator!=null) _randomize_button.setSelection(generator._randomize); // default to false
		
		// Kept as a local because getGenerator treats "none of the other three selected" as mode
		// 0.
		Button no_change_button = new Button(this,SWT.RADIO);
		no_change_button.setLayoutData(new GridData(SWT.BEGINNING,GridData.CENTER,false,false,2,1));
		no_change_button.setText(TextFactory.getText("No_Change"));
		
		// edit modes: 0 no change, 1 capitalize, 2 lowercase, 3 uppercase
		_capitalize_button = new Button(this,SWT.RADIO);
		_capitalize_button.setLayoutData(new GridData(SWT.BEGINNING,GridData.CENTER,false,false,2,1));
		_capitalize_button.setText(TextFactory.getText("Capitalize"));
		
		_all_lower_button = new Button(this,SWT.RADIO);
		_all_lower_button.setLayoutData(new GridData(SWT.BEGINNING,GridData.CENTER,false,false,2,1));
		_all_lower_button.setText(TextFactory.getText("Lowercase"));
		
		_all_caps_button = new Button(this,SWT.RADIO);
		_all_caps_button.setLayoutData(new GridData(SWT.BEGINNING,GridData.CENTER,false,false,2,1));
		_all_caps_button.setText(TextFactory.getText("Uppercase"));
		
		if (generator!=null) {
			// An unknown mode value falls back to No change.
			switch (generator._edit_mode) {
				case 0:
					no_change_button.setSelection(true);
					break;
				case 1:
					_capitalize_button.setSelection(true);
					break;
				case 2:
					_all_lower_button.setSelection(true);
					break;
				case 3:
					_all_caps_button.setSelection(true);
					break;
				default:
					no_change_button.setSelection(true);
					break;
			}
		} else {
			no_change_button.setSelection(true); // default to no change
		}
	}
	
	@Override
	public void dispose() {
		// Saved before super.dispose while the combo is still alive; it stores -1 if nothing is
		// selected.
		WpiCore.getDefault().getSettings(getClass().getSimpleName()).put(LAST_LIST,_list_selector.getSelectionIndex());
		super.dispose();
	}

	@Override
	public String validate() {
		return null; // impossible to have an invalid entry here
	}

	@Override
	public DataGenerator getGenerator() {
		// Radio buttons in one parent are mutually exclusive, so at most one branch matches; for
		// example, Lowercase selected gives mode 2.
		int edit_mode = 0;
		if (_capitalize_button.getSelection()) edit_mode = 1;
		else if (_all_lower_button.getSelection()) edit_mode = 2;
		else if (_all_caps_button.getSelection()) edit_mode = 3;
		
		// Returns a new generator on each call, leaving any earlier one unchanged.
		return new ListDataGenerator(_list_selector.getSelectionIndex(), _randomize_button.getSelection(), edit_mode);
	}
	
	private Combo _list_selector;
	private Button _randomize_button;
	
	private Button _capitalize_button;
	private Button _all_caps_button;
	private Button _all_lower_button;
	
	public static final String LAST_LIST = "last_list";
}
