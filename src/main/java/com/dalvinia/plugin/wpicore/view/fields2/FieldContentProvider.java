/*
 * Supplies the field tree's content to a JFace tree viewer: a FieldStructure input yields its root
 * elements, and each FieldElement yields its own children and parent. Any other object is logged
 * with its class name and treated as having no elements, no children and no parent.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.Debug;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content Provider for field tree
 */
public class FieldContentProvider implements ITreeContentProvider {

	public void dispose() {
		// not used
		}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// not used
		}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof FieldStructure)
			return ((FieldStructure) inputElement).getRoots();
		else
			Debug.log.out("FieldContentProvider.getElements() - Unexpected input of type " + inputElement.getClass().getSimpleName());
		return new Object[0];
		}

	public Object[] getChildren(Object parentElement) {
		// A structure can also appear as a parent, in which case its roots serve as its children.
		if (parentElement instanceof FieldStructure)
			return ((FieldStructure) parentElement).getRoots();
		else if (parentElement instanceof FieldElement)
			return ((FieldElement) parentElement).getChildren();
		else
			Debug.log.out("FieldContentProvider.getChildren() - Unexpected parent of type " + parentElement.getClass().getSimpleName());
		return new Object[0];
		}

	public Object getParent(Object element) {
		// Returns whatever parent the element was built with, which is null when none was given.
		if (element instanceof FieldElement)
			return ((FieldElement) element).getParent();
		else
			Debug.log.out("FieldContentProvider.getParent() - Unexpected element of type " + element.getClass().getSimpleName());
		return null;
		}

	public boolean hasChildren(Object element) {
		if (element instanceof FieldElement)
			return ((FieldElement) element).hasChildren();
		else
			Debug.log.out("FieldContentProvider.hasChildren() - Unexpected element of type " + element.getClass().getSimpleName());
		return false;
		}

    }
