/*
 * Adds a "Structure" page to the viewer's customize dialog, with radio buttons for a flat, an
 * abbreviated-hierarchy or a full-hierarchy field tree. createSection must run before
 * readFromCustomData or saveToCustomData, because both use the buttons it creates. Reading selects
 * the button that matches the stored structure, and saving writes back whichever button is
 * selected. Both cast the custom data to FieldViewerCustomizeData.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewerData.FieldStructure;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class StructureUISection implements CustomizeDialogUISection {
		
	private Button _flat;
	private Button _hierarchy;
	private Button _short;

	@Override
	public String getName() {
		return TextFactory.getText("Structure"); //$NON-NLS-1$
	}
	
	@Override
	public Control createSection(Composite parent) {
		
		// All three radio buttons share this parent, so SWT lets only one of them be selected at a
		// time.
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		_flat = new Button(body, SWT.RADIO);
		_flat.setText(TextFactory.getText("Flat")); //$NON-NLS-1$
		
		_short = new Button(body, SWT.RADIO);
		_short.setText(TextFactory.getText("Abbreviated_Hierarchy")); //$NON-NLS-1$
		
		_hierarchy = new Button(body, SWT.RADIO);
		_hierarchy.setText(TextFactory.getText("Full_Hierarchy")); //$NON-NLS-1$
		
		return body;
	}
	
	@Override
	public void readFromCustomData(CustomizeData customData) {
		// Each button is compared with one constant. A stored value outside the three constants
		// therefore leaves every button unselected.
		FieldStructure structure = ((FieldViewerCustomizeData) customData).getFieldData().getStructure();
		
		_flat.setSelection(structure.equals(FieldStructure.FLAT));
		_hierarchy.setSelection(structure.equals(FieldStructure.HIERARCHICAL));
		_short.setSelection(structure.equals(FieldStructure.SHORT_HIERARCHY));
	}

	@Override
	public void saveToCustomData(CustomizeData customData) {
		
		// When no button is selected, the stored structure is left unchanged.
		if(_flat.getSelection()) {
			((FieldViewerCustomizeData)customData).getFieldData().setStructure(FieldStructure.FLAT);
		}
		else if(_hierarchy.getSelection()) {
			((FieldViewerCustomizeData)customData).getFieldData().setStructure(FieldStructure.HIERARCHICAL);
		}
		else if(_short.getSelection()) {
			((FieldViewerCustomizeData)customData).getFieldData().setStructure(FieldStructure.SHORT_HIERARCHY);
		}
	}	

	/**
	 * Column visibility has no bearing on the tree structure, so there is nothing to update.
	 */
	@Override
	public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden) {
		/* do nothing */
	}
}
