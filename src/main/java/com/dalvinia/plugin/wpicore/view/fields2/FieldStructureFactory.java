/*
 * Picks the FieldStructure implementation for a selection and test case. A headers view always
 * gets HeadersFieldStructure; otherwise the structure setting in the customizations chooses
 * between flat, abbreviated and full hierarchy.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;

import org.eclipse.jface.viewers.IStructuredSelection;

public class FieldStructureFactory {

	FieldViewerContext _context;
	FieldViewerCustomizeData _customizations;
	
	public FieldStructureFactory(FieldViewerContext context) {
		_context = context;
	}

	/**
	 * getFieldStructure reads this on every path except the headers view, so it must be set before
	 * the first call there.
	 */
	public void setCustomizations(FieldViewerCustomizeData customizations) {
		_customizations = customizations;
	}

	public FieldStructure getFieldStructure(IStructuredSelection fields, HTTPTestCase testcase) {
		if(_context.isHeadersView()) {
			return new HeadersFieldStructure(fields, testcase, _customizations, _context);
		}
		else if(_customizations.getFieldData().getStructure().equals(FieldViewerData.FieldStructure.FLAT)) {
			return new FlatFieldStructure(fields, testcase, _customizations, _context);
		}		
		else if(_customizations.getFieldData().getStructure().equals(FieldViewerData.FieldStructure.SHORT_HIERARCHY)) {
			return new AbbreviatedHierarchyFieldStructure(fields, testcase, _customizations, _context);
		}		
		else {
			// Any structure value other than FLAT or SHORT_HIERARCHY falls through to the full
			// hierarchy.
			return new FullHierarchyFieldStructure(fields, testcase, _customizations, _context);
		}		
	}
	
}
