package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * This fields structure builds off of the hierarchy structure
 * but detects fields of the selected types and presents those
 * as the leaf fields instead of showing all hierarchy leaf
 * fields.
 */
public class AbbreviatedHierarchyFieldStructure extends FullHierarchyFieldStructure {

	/**
	 * Construct abbreviated data structure
	 */
	public AbbreviatedHierarchyFieldStructure(IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context) {
		super(selection, testcase, customizations, context);
	}

	/**
	 * A field of a selected type becomes a leaf element, and its subtree is not searched further.
	 * Any other field is replaced by its matching descendants. If no descendant matches, a message
	 * body field is kept as itself and anything else is dropped.
	 */
	@Override
	protected void addField(ArrayList<FieldElement> element_list, FieldFacade field) {
		// If this field is a type we want, include it 
		if (isFieldType(field, _types))
			createChild(element_list, field);
		else {
			// Otherwise look for children of this field that are of the right types
			int list_size = element_list.size();
			// Children may be null, which is treated the same as having no children.
			Collection<? extends FieldFacade> children = field.getChildren();
			if (children != null) {
				for (FieldFacade child : children)
					addField(element_list, child);
	        }
			// The list grew only if the recursion above added at least one matching descendant.
			if (element_list.size() == list_size) {
				// If no children of this field matched, but this field is a
				// message body field, create an element for this field.
				if (field.isType(FieldType.MessageBody))
					createChild(element_list, field);
			}
        }
    }

	private void createChild(ArrayList<FieldElement> element_list, FieldFacade field) {
		FieldElement element = new FieldElement(this, null, field);
		addChildren(element);
		element_list.add(element);
    }

	/**
	 * Indicate if the field is of one of the given types
	 * @param field		Field
	 * @param types		Field types
	 * @return True if field type
	 */
	private boolean isFieldType(FieldFacade field, FieldType[] types) {
        for (FieldType type: types) {
        	if (field.isType(type))
	            return true;
            }
	    return false;
	    }
	
	/**
	 * This initializer runs only after the superclass constructor returns, so the field is still
	 * null while that constructor runs.
	 */
	private FieldType[] _types = _customizations.getFieldData().getTypes();
    }
