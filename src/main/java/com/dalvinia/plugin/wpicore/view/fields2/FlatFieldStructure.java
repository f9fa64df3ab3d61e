/*
 * Builds the flat arrangement of fields: each selected field or field element is expanded
 * depth-first into one list of root elements. A plain field with children contributes only its
 * childless descendants; a name/value pair contributes itself, then the fields under its name and
 * its natural children. updateElements maps each change to an element, moving to the name/value
 * parent when there is one. For structural changes it removes the element's old non-structural
 * children and adds freshly built ones, then updates every changed element in the viewer.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class FlatFieldStructure extends EmptyStructure
{
	public FlatFieldStructure (IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context)
	{
		super (selection, testcase, customizations, context);
	}

	@Override
	public void build (IProgressMonitor monitor)
	{
		ArrayList<FieldElement> element_list = new ArrayList<FieldElement> ();

		Iterator fields = _selection.iterator ();
		while (fields.hasNext ())
		{
			// On cancel, _roots is never assigned and keeps its previous value.
			if (monitor.isCanceled ())
			{
				return;
			}

			Object obj = fields.next ();

			if (obj instanceof FieldFacade)
			{
				element_list.addAll (addFields ((FieldFacade) obj));
			}
			else if (obj instanceof FieldElement)
			{
				element_list.addAll (addFields (((FieldElement) obj).getField ()));
			}
			// One unit of work per selected item, however many elements it produced.
			monitor.worked (1);
		}

		// Create the root list
		_roots = element_list.toArray (new FieldElement[element_list.size ()]);
	}

	private List<FieldElement> addFields (FieldFacade field)
	{
		List<FieldElement> element_list = new ArrayList<FieldElement> ();
		// Every element is created with a null parent, so all of them are roots.
		FieldElement element = new FieldElement (this, null, field);

		// A Name/Value pair
		if (field instanceof NameValueFieldFacade)
		{
			element_list.add (element);
			NameValueFieldFacade nvp = (NameValueFieldFacade) field;
			Collection<? extends FieldFacade> children = nvp.getName ().getChildren ();
			if (children != null && children.size () > 0)
			{
				element_list.addAll (addFields (children));
			}
			children = nvp.getNaturalChildren ();
			if (children != null && children.size () > 0)
			{
				element_list.addAll (addFields (children));
			}
			// The element is given the whole list built for it, starting with itself.
			element.addNonStructuralChildren (element_list);
			return element_list;
		}

		Collection<? extends FieldFacade> children = field.getChildren ();
		// For example, field A with children B (no children) and C (children D and E, no children)
		// yields B, D, E; A and C themselves are not listed.
		if (children == null || children.size () == 0)
		{
			element_list.add (element);
			return element_list;
		}

		for (FieldFacade child : children)
		{
			element_list.addAll (addFields (child));
		}
		return element_list;
	}

	private List<FieldElement> addFields (Collection<? extends FieldFacade> fields)
	{
		List<FieldElement> element_list = new ArrayList<FieldElement> ();
		for (FieldFacade field : fields)
		{
			element_list.addAll (addFields (field));
		}
		return element_list;
	}

	@Override
	public void updateElements (Collection<FieldChange> changes, TreeViewer viewer)
	{
		List<FieldElement> adds     = new ArrayList<FieldElement> ();
		List<FieldElement> deletes  = new ArrayList<FieldElement> ();
		List<FieldElement> updates  = new ArrayList<FieldElement> ();

		for (FieldChange change : changes)
		{
			// Was the correct list of elements updated?
			FieldFacade field = change.getField ();
			FieldFacade parent = field.getParent ();
			// A change to a field directly under a name/value pair is handled at the pair's
			// element, which holds the non-structural children.
			if (parent instanceof NameValueFieldFacade)
			{
				field = parent;  // Use the parent instead
			}

			// Does the changed field exist in the tree?
			FieldElement element = findElement (field);
			if (element == null)
			{
				continue;
			}

			// If the field is a structural change, delete all non-structural children...
			if (change.isStructural())
			{
				deletes.addAll(element.getNonStructuralChildren ());
				adds.addAll (addFields (field));
			}

			// In all cases, clear the element, and update it...
			element.clear ();
			updates.add (element);
		}
		// Removes first, then updates, then adds, so the replaced children are gone before their
		// new versions are appended under the root.
		viewer.remove (this, deletes.toArray ());  // Remove any non-structural children being replaced
		viewer.update (updates.toArray (), null);  // Update any field elements that were replaced
		viewer.add (this, adds.toArray ());        // Add any new fields
	}
}
