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

/**
 * One root per selected field, each carrying its complete child tree.
 */
public class FullHierarchyFieldStructure extends EmptyStructure
{
	public FullHierarchyFieldStructure (IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context)
	{
		super (selection, testcase, customizations, context);
	}

	@Override
	public void build (IProgressMonitor monitor)
	{
		ArrayList<FieldElement> element_list = new ArrayList<FieldElement> ();

		Iterator<?> fields = _selection.iterator ();
		while (fields.hasNext ())
		{
			if (monitor.isCanceled ())
			{
				return;
			}

			Object obj = fields.next ();
			FieldFacade field = null;

			if (obj instanceof FieldFacade)
			{
				field = (FieldFacade) obj;
			}
			else if (obj instanceof FieldElement)
			{
				field = ((FieldElement) obj).getField ();
			}
			if (field != null)
			{
				addField (element_list, field);
			}

			monitor.worked (1);
		}
		// Create the root list
		_roots = element_list.toArray (new FieldElement[element_list.size ()]);
	}

	protected void addField (ArrayList<FieldElement> element_list, FieldFacade field)
	{
		FieldElement element = new FieldElement (this, null, field);
		addChildren (element);
		element_list.add (element);
	}

	/**
	 * Builds the subtree depth-first, completing each child's own subtree before attaching it.
	 */
	protected void addChildren (FieldElement element)
	{
		FieldFacade field = element.getField ();
		Collection<? extends FieldFacade> children;

		// For Name/Value pairs, we MIGHT show the name and/or value's children,
		// depending on the settings.
		if (field instanceof NameValueFieldFacade)
		{
			// With the setting on, all children of the pair are shown; otherwise only its natural
			// children are.
			if (getContext ().isShowNvpChildrenInTree ())
			{
				children = field.getChildren ();
			}
			else
			{
				NameValueFieldFacade nvp = (NameValueFieldFacade) field;
				children = nvp.getNaturalChildren ();
			}
		}
		else
		{
			children = field.getChildren ();
		}

		if (children == null)
		{
			return;
		}

		for (FieldFacade child : children)
		{
			FieldElement child_element = new FieldElement (this, element, child);
			addChildren (child_element);
			element.addChild (child_element);
		}
	}

	/**
	 * Each affected element is cleared and rebuilt from the model. A structural change refreshes
	 * its subtree; any other change only updates its row.
	 */
	@Override
	public void updateElements (Collection<FieldChange> changes, TreeViewer viewer)
	{
		List<FieldElement> refreshes = new ArrayList<FieldElement> ();
		List<FieldElement> updates  = new ArrayList<FieldElement> ();

		for (FieldChange change : changes)
		{
			// Was the correct list of elements updated?
			FieldFacade field = change.getField ();
			FieldFacade parent = field.getParent ();
			// A change to a direct child of a pair is applied to the pair, whose rebuilt subtree
			// includes that child.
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

			// In all cases, clear the field and re-add its children...
			element.clear ();
			addChildren (element);

			// A structural change needs a refresh, anything else just an update...
			if (change.isStructural())
			{
				refreshes.add (element);
			}
			else
			{
				updates.add (element);
			}
		}

		// For any fields that changed structurally, trigger a refresh
		for (FieldElement element : refreshes)
		{
			// An element can be in both lists when several changes reach it. The refresh already
			// covers the update, and remove() drops only one occurrence.
			updates.remove (element);   // No need to "update" this one...
			viewer.refresh (element, true);
		}

		// Update all other changed elements
		viewer.update (updates.toArray (), null);        // Update any field elements that were replaced
	}
}
