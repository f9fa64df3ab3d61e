/*
 * Builds a drop-down tools menu from three launcher delegates (bandwidth test, cleanup, DNS
 * lookup), each wrapped in an Action that supplies its label and, for the bandwidth test, an
 * image. The two arrays are index-parallel: delegate i belongs to action i, and selectionChanged
 * relies on that pairing. init(IAction) registers this object as the menu creator, populateMenu
 * fills the actions into the menu, and window init and disposal are passed on to whichever
 * delegates implement the matching workbench interfaces.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ActionDelegateWrapper;
import com.dalvinia.jface.DropDownSelectionAction;
import com.dalvinia.plugin.wpicore.wizards.bandwidthtest.BandwidthTestWizard;
import com.dalvinia.plugin.wpicore.wizards.bandwidthtest.BandwidthTestWizardLauncher;
import com.dalvinia.plugin.wpicore.wizards.cleanup.CleanupWizardLauncher;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ToolsMenuAction extends DropDownSelectionAction
{
	private final IActionDelegate[] _delegates;
	private final IAction[] _actions;

	public ToolsMenuAction()
	{
        BandwidthTestWizardLauncher bandwidthitem = new BandwidthTestWizardLauncher();
        CleanupWizardLauncher cleanupitem = new CleanupWizardLauncher();
        DNSLookupLauncher dns_lookup_item = new DNSLookupLauncher();

        // The order here must match _actions below, because selectionChanged pairs delegates and
        // actions by array index.
        _delegates = new IActionDelegate[] { bandwidthitem, cleanupitem, dns_lookup_item };

        final WPImageCache images = WPImageCache.getInstance();
        
        Action bandwidthaction = new ActionDelegateWrapper(bandwidthitem);
        bandwidthaction.setText(BandwidthTestWizard.TITLE);
        bandwidthaction.setImageDescriptor(images.getImageDescriptor("BandwidthWizard.png"));
        Action cleanupaction = new ActionDelegateWrapper(cleanupitem);
        cleanupaction.setText(TextFactory.getText("Cleanup_Repo"));
        Action dns_lookup_action = new ActionDelegateWrapper(dns_lookup_item);
        dns_lookup_action.setText(TextFactory.getText("DNS_Lookup"));
        
        _actions = new IAction[] { bandwidthaction, cleanupaction, dns_lookup_action };        
	}
    
	@Override
	protected void populateMenu(Menu menu)
	{
        for (IAction action : _actions)
        {
        	// Index -1 appends each item, so the menu shows the actions in array order.
        	new ActionContributionItem(action).fill(menu, -1);
        }
    }

    @Override
    public void init(IWorkbenchWindow window)
    {
    	for (IActionDelegate delegate : _delegates)
    	{
    		// Only window delegates get the workbench window; the other delegates are skipped.
    		if (delegate instanceof IWorkbenchWindowActionDelegate) {
    			((IWorkbenchWindowActionDelegate)delegate).init(window);
    		}
    	}
    }
    
    public void selectionChanged(IAction action, ISelection selection)
    {
        for (int index = 0; index < _delegates.length; ++index)
    	{
    		_delegates[index].selectionChanged(_actions[index], selection);
    	}
    }

	@Override
	public void init(IAction action)
	{
		// With this object as the menu creator, the action shows the drop-down that populateMenu
		// fills.
		action.setMenuCreator(this);
	}
    
	@Override
	public void dispose()
	{
		super.dispose();
    	for (IActionDelegate delegate : _delegates)
    	{
    		// IActionDelegate2 is tested first, so a delegate that implements both interfaces is
    		// disposed only once.
    		if (delegate instanceof IActionDelegate2) {
    			((IActionDelegate2)delegate).dispose();
    		}
    		else if (delegate instanceof IWorkbenchWindowActionDelegate) {
    			((IWorkbenchWindowActionDelegate)delegate).dispose();
    		}
    	}
	}
}
