/*
 * Enabled only when the base class accepts the selection, exactly one repository is selected, the
 * selection is write-enabled and the paste operation reports something to paste. run executes a
 * paste operation over the selection on the workbench operation history.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.operations.NavigatorPasteOperation;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NavigatorPasteAction extends NavigatorSelectionListenerAction
	{
	public NavigatorPasteAction()
		{
		super(TextFactory.getText("Paste"));
		setImageDescriptor(
				WPImageCache.getInstance().getImageDescriptor("16x16/paste.png"));
		}
	
	@Override
	public boolean updateSelection(IStructuredSelection selection)
		{
		if(!super.updateSelection(selection))
			{
			return false;
			}
		// Zero or several selected repositories disable Paste, so the operation always has exactly
		// one repository in the selection.
		if((getNavigatorSelection().getSelectedRepositories().size()==1) && getNavigatorSelection().selectionIsWriteEnabled() && NavigatorPasteOperation.hasPasteable())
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
		// Runs with no progress monitor or info; an ExecutionException is only logged and nothing
		// is refreshed here.
		try	{PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(new NavigatorPasteOperation(getNavigatorSelection()), null, null);}
		catch (ExecutionException e)	{Debug.log.out("Paste - ",e);}
		}
	}
