/*
 * Adds a field-type filter page to the XViewer customize dialog. A master check box turns type
 * filtering on, a four-column group holds one check box per entry of _types, and a last check box
 * toggles showing unparsed bodies. readFromCustomData copies the FieldViewerCustomizeData field
 * settings into the widgets and saveToCustomData writes them back, so createSection must run first
 * to create the buttons both use. Toggling the master box enables or disables the type boxes
 * through widgetSelected.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class FieldTypeUISection implements CustomizeDialogUISection, SelectionListener {
	private Button _enabled;
	private Button _show_unparsed;
	/**
	 * _buttons[i] stands for _types[i]; the two arrays are parallel and have the same length.
	 */
	private Button[] _buttons;

	public String getName() {
		return TextFactory.getText("Field_Types");
	}

	public Control createSection(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		_enabled = new Button(body, SWT.CHECK);
		_enabled.setText(TextFactory.getText("FieldTypeUISection.Filter_fields_by_type"));
		// Only the master box has a listener, so the type boxes follow its state as soon as it is
		// clicked.
		_enabled.addSelectionListener(this);
		
		Group type_group = new Group(body, SWT.SHADOW_ETCHED_IN);
		type_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		type_group.setLayout(new GridLayout(4, true));
		type_group.setText(TextFactory.getText("FieldTypeUISection.Field_types"));
		
		_buttons = new Button[_types.length];
		for(int i = 0; i < _types.length; i++) {
			_buttons[i] = new Button(type_group, SWT.CHECK);
			_buttons[i].setText(_types[i].toString());
		}
		
		_show_unparsed = new Button(body, SWT.CHECK);
		_show_unparsed.setText(TextFactory.getText("FieldTypeUISection.show_unparsed"));
		
		return body;
	}

	public void readFromCustomData(CustomizeData customData) {
		_enabled.setSelection(((FieldViewerCustomizeData) customData).getFieldData().isFilterByType());
		
		FieldType[] types = ((FieldViewerCustomizeData) customData).getFieldData().getTypes(); 
		for(int i = 0; i < _buttons.length; i++) {
			// Every box is cleared first, so types missing from the stored array end up unchecked
			// instead of keeping an earlier state.
			_buttons[i].setSelection(false);
		}
		if(types != null) {
			for(int i = 0; i < types.length; i++) {
				// getButton returns null for a type not listed in _types, so stored types must
				// come from that list.
				getButton(types[i]).setSelection(true);
			}
		}
		
		// Disabled type boxes keep their checked state; only their enablement follows the master
		// box.
		enableButtons();
		
		_show_unparsed.setSelection(((FieldViewerCustomizeData) customData).getFieldData().isShowUnparsedBodies());
	}

	private Button getButton(FieldType type) {
		for(int i = 0; i < _types.length; i++) {
			if(type.equals(_types[i])) {
				return _buttons[i];
			}
		}
		return null;
	}

	private void enableButtons() {
		for(Button button : _buttons) {
			button.setEnabled(_enabled.getSelection());
		}
	}

	public void saveToCustomData(CustomizeData customData) {
		List<FieldType> selected = new ArrayList<FieldType>();
		for(int i = 0; i < _buttons.length; i++) {
			if(_buttons[i].getSelection()) {
				selected.add(_types[i]);
			}
		}
		((FieldViewerCustomizeData) customData).getFieldData().setTypes(selected.toArray(new FieldType[selected.size()]));
		
		((FieldViewerCustomizeData) customData).getFieldData().setFilterByType(_enabled.getSelection());
		
		((FieldViewerCustomizeData) customData).getFieldData().setShowUnparsedBodies(_show_unparsed.getSelection());
	}

	public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden) {
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

	public void widgetSelected(SelectionEvent e) {
		enableButtons();
	}

	/**
	 * This order sets the order of the check boxes in the group, filling rows of four.
	 */
	private FieldType[] _types = {FieldType.FormField, FieldType.QueryParameter, FieldType.UserDefined, FieldType.FileUpload, FieldType.MessageBody, FieldType.UrlPathSegment, FieldType.Header, FieldType.HostPort, FieldType.JSON, FieldType.XML}; 
}
