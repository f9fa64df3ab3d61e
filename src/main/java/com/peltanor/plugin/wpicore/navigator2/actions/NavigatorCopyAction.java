/*
 * Enables a Copy command only when the base class accepts the selection, the navigator selection
 * offers edit options and it is write-enabled. On run it gathers each selected resource's
 * serializable copy and puts them on the system clipboard as a single array under the shared
 * NAVIGATOR_TRANSFER type.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.swt.WPImageCache;

import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.PlatformUI;

public class NavigatorCopyAction extends NavigatorSelectionListenerAction
	{
	public NavigatorCopyAction()
		{
		super(TextFactory.getText("Copy"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("16x16/copy.png"));
		}

	@Override
	public boolean updateSelection(IStructuredSelection selection)
		{
		// The base check runs first, so a selection it rejects keeps Copy disabled whatever the
		// edit flags say.
		if(!super.updateSelection(selection))
			{
			return false;
			}
		if(getNavigatorSelection().offerEditOptions() &&
				getNavigatorSelection().selectionIsWriteEnabled())
			{
			return true;
			}
		else
			{
			return false;
			}
		}

	@Override
	public void run()
		{
		ArrayList<Serializable> copyable_things = new ArrayList<Serializable>();
		for(Object o : getNavigatorSelection().getResources())
			{
			final NavigatorResource item = (NavigatorResource) o;
			Serializable thing = item.getCopy();
			// Resources whose getCopy returns null are skipped, so the array can be shorter than
			// the selection or even empty.
			if(thing!=null)
				{
				copyable_things.add(thing);
				}
			}
		// A clipboard is created for each run and disposed right after setting contents, so no
		// native handle outlives the call.
		Clipboard clippy = new Clipboard(PlatformUI.getWorkbench().getDisplay());
		// Data and transfer arrays must line up one to one: the single Object[] of copies pairs
		// with the single transfer.
		clippy.setContents(new Object[] {copyable_things.toArray(),}, new Transfer[] {NAVIGATOR_TRANSFER,});
		clippy.dispose();
		}

	/**
	 * Public and static, so any class can name the same transfer type as this copy.
	 */
	public static final ObjectTransfer NAVIGATOR_TRANSFER = new ObjectTransfer(Serializable.class);
	}
