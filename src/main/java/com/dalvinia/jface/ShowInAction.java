/*
 * Base for push-button actions that follow the selection of a source workbench part. The
 * constructor subscribes to the part's selection provider and at once hands the current selection
 * to updateSelection. Each later change is handed over the same way until dispose unsubscribes.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.Disposable;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action that tracks the selection of a source workbench part.
 */
public abstract class ShowInAction extends Action implements Disposable
{
	public ShowInAction(String text, IWorkbenchPart source)
	{
		super(text, AS_PUSH_BUTTON);
		_source_part = source;
		_source_provider = source.getSite().getSelectionProvider();
		// The listener field is assigned before this constructor body runs, so it is already set
		// here.
		_source_provider.addSelectionChangedListener(_listener);

		// Without this first call, enablement would reflect no selection until the user changed
		// it.
		updateSelection(_source_provider.getSelection());
	}

	protected abstract void updateSelection(ISelection selection);

	/**
	 * Must be called when the action is dropped, or the source provider keeps a reference to this
	 * action.
	 */
	public void dispose()
	{
		_source_provider.removeSelectionChangedListener(_listener);
	}

	private final ISelectionChangedListener _listener = new ISelectionChangedListener()
	{
		public void selectionChanged(SelectionChangedEvent event)
		{
			updateSelection(event.getSelection());
		}
	};

	protected final IWorkbenchPart _source_part;
	protected final ISelectionProvider _source_provider;

	public static void redecorateAsGenericDisplayIn(ShowInAction action)
	{
		WPImageCache cache = WPImageCache.getInstance();
		action.setImageDescriptor(cache.getImageDescriptor("up_edit.gif"));
		action.setDisabledImageDescriptor(cache.getImageDescriptor("up_edit-disabled.gif"));
		// The current label is inserted into the Display_in_X text, so setText must already have
		// run.
		action.setText(TextFactory.getText("Display_in_X", new Object[] { action.getText() }));
	}

}
