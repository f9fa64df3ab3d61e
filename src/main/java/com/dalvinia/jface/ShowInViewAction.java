/*
 * Opens a view by id on the source part's page and passes it the source part's current selection.
 * The default enablement allows only transaction selections that have a request or a response. The
 * static factories build labelled, iconed actions for fixed view ids. The search and actors
 * variants override enablement, and the actors variant also overrides how the view is
 * synchronized.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.actors.ActorListProvider;
import com.dalvinia.plugin.wpicore.view.actors.ActorsView;
import com.dalvinia.plugin.wpicore.view.search.SearchView;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ClassSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Shows a view, along with supporting static factory methods for creating actions
 * to specific views.
 */
public class ShowInViewAction extends ShowInAction
{
	public ShowInViewAction(String name, IWorkbenchPart source, String id)
	{
		super(name, source);

		// The id is checked only after super has already registered the selection listener and
		// called updateSelection.
		Assert.isNotNull(id);

		_id = id;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run()
	{
		try
		{
			// showView opens or activates the view and returns it; the selection is pushed only
			// after the view exists.
			IViewPart shown = _source_part.getSite().getPage().showView(_id);
			synchronizeView(shown);
		}
		catch (PartInitException pie)
		{
			// A view that cannot be opened is only logged, so run returns normally without
			// synchronizing.
			Debug.log.out("ShowViewAction - unable to show view " + _id, pie);
		}
	}

	protected void synchronizeView(IViewPart shown)
	{
		// Views that listen to workbench selections get the source part as well, through the same
		// call they get from the workbench selection service.
		if (shown instanceof ISelectionListener)
		{
			// Pass the source selection to the shown view as a selection change.
			((ISelectionListener)shown).selectionChanged(_source_part, _source_provider.getSelection());
		}
		else
		{
			// Set the source selection directly on the shown view's selection provider.
			shown.getSite().getSelectionProvider().setSelection(_source_provider.getSelection());
		}
	}

	protected void updateSelection(ISelection selection)
	{
		boolean enable = false;
		if (selection instanceof iTransactionSelection)
		{
			iTransactionSelection its = (iTransactionSelection)selection;

			// For example, a transaction selection with a request but no response still enables
			// the action.
			enable = (its.getRequest() != null) || (its.getResponse() != null);
		}
		setEnabled(enable);
	}

	private final String _id;

	private static ShowInViewAction createAction(String name_key, String image_key, IWorkbenchPart source, String id)
	{
		// The label is looked up through TextFactory, while the image key names a file in
		// WPImageCache.
		ShowInViewAction action = new ShowInViewAction(TextFactory.getText(name_key), source, id);
		action.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(image_key));
		return action;
	}

	public static ShowInViewAction showContentViewAction(IWorkbenchPart source)
	{
		return createAction("Content_View", "ContentView.gif", source, "com.dalvinia.plugin.wpicore.content.ContentView");
	}

	public static ShowInViewAction showFieldsViewAction(IWorkbenchPart source)
	{
		return createAction("Fields_View", "FieldsView.png", source, "com.dalvinia.plugin.wpicore.view.fields.FieldsView");
	}

	public static ShowInViewAction showHeadersViewAction(IWorkbenchPart source)
	{
		return createAction("Headers_View", "HeadersView.png", source, "com.dalvinia.plugin.wpicore.headers.HeadersView");
	}

	public static ShowInViewAction showSearchViewAction(IWorkbenchPart source)
	{
		// The supported set is read once, when the action is built, and the anonymous subclass
		// captures it.
		final ClassSet<ISelection> supported_selections = SearchView.getSupportedSelections();
		ShowInViewAction action = new ShowInViewAction("Search_View", source, "com.dalvinia.plugin.wpicore.view.search.SearchView")
		{
			@Override
			protected void updateSelection(ISelection selection)
			{
				// The action is enabled when the selection is an instance of any class in the
				// supported set.
				setEnabled(supported_selections.isInstanceOfAny(selection));
			}
		};
		action.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("find.gif"));
		return action;
	}

	public static ShowInViewAction showActorsViewAction(IWorkbenchPart source, final ActorListProvider<?> tab)
	{
		return new ShowInViewAction("Actors_View", source, "com.dalvinia.plugin.wpicore.actors.ActorsView")
		{
			@Override
			protected void updateSelection(ISelection selection)
			{
				setEnabled(isValid(selection));
			}

			private boolean isValid(ISelection selection)
			{
				if (! (selection instanceof ISingleTestcaseMultipleElementsSelection))
					return false;

				ISingleTestcaseMultipleElementsSelection elements = (ISingleTestcaseMultipleElementsSelection)selection;
				// Replay selections are excluded even when they are of the right type.
				return ! elements.isReplay();
			}

			@Override
			protected void synchronizeView(IViewPart shown)
			{
				// The shown view is cast to ActorsView, so the id above must open that type of
				// view.
				super.synchronizeView(shown);

				// A null tab still shows the view and pushes the selection, but leaves the active
				// tab unchanged.
				if (tab != null)
					((ActorsView)shown).showTab(tab);
			}
		};
	}
}
