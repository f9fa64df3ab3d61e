/*
 * Enabled for exactly one selected, write-enabled element that is an HTTP testcase, a browser
 * testcase, a load profile or a loadtest result. run opens the matching properties or settings
 * dialog on the workbench's modal dialog shell.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.dialogs.LoadProfilePropertiesDialog;
import com.dalvinia.plugin.wpicore.dialogs.TestcasePropertiesDialog;
import com.dalvinia.plugin.wpicore.editors.reports.LoadtestReportSettingsDialog;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NavigatorPropertiesAction extends NavigatorSelectionListenerAction
	{
	public NavigatorPropertiesAction()
		{
		super(TextFactory.getText("Properties..."));
		}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection)
		{
		if(!super.updateSelection(selection))
			{
			return false;
			}
		// Counts the raw selection, so two selected elements of any kind disable the action before
		// the type checks run.
		if(selection.toArray().length!=1)
			{
			return false;
			}
		if(!getNavigatorSelection().selectionIsWriteEnabled())
			{
			return false;
			}
		// With a single element only one of these counts can be 1, so the order of the checks does
		// not change the result.
		if(getNavigatorSelection().getSelectedHttpTestcases().size()==1)
			{
			return true;
			}
		if(getNavigatorSelection().getSelectedBrowserTestcases().size()==1)
			{
			return true;
			}
		if(getNavigatorSelection().getSelectedLoadProfiles().size()==1)
			{
			return true;
			}
		if(getNavigatorSelection().getSelectedLoadtestResults().size()==1)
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
		// Loops over all resources even though enablement allows one element; resources of any
		// other type open nothing.
		for(NavigatorResource r : getNavigatorSelection().getResources())
			{
			if(r.getType()==NavigatorTreeElementType.TESTCASE)
				{
				new TestcasePropertiesDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),r.getRepository(),r.getTestcase()).open();
				}
			else if (r.getType()==NavigatorTreeElementType.BROWSER_TESTCASE)
				{
				// Browser testcases share the testcase properties dialog and differ only in which
				// testcase getter is passed.
				new TestcasePropertiesDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),r.getRepository(),r.getBrowserTestcase()).open();
				}
			else if (r.getType()==NavigatorTreeElementType.LOAD_PROFILE)
				{
				new LoadProfilePropertiesDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),r.getLoadProfile()).open();
				}
			else if (r.getType()==NavigatorTreeElementType.LOAD_TEST_RESULT)
				{
				new LoadtestReportSettingsDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),r.getLoadtestResult()).open();
				}
			}
		}
	}
