package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action to open the WPI preference pages.
 */
public class OpenPreferencePageAction
	extends Action
	implements ActionFactory.IWorkbenchAction
{
	/**
	 * Instantiates a new open preference page action.
	 * 
	 * @param window
	 *            the window
	 */
	public OpenPreferencePageAction(IWorkbenchWindow window)
	{
        _window = window;
	}
	
	/**
	 * Sets the visible page ids.  Pass null to clear them.
	 * 
	 * @param ids
	 *            the visible page ids
	 */
	public void setVisiblePageIds(String... ids)
	{
		// Calling with no arguments stores an empty array. That still sets the strict-visibility
		// flag, although run treats an empty array like null.
		_visible_page_ids = ids;
		setOption(STRICT_PAGE_VISIBILITY_REQUIRED, ids != null);
	}
	
	private void setOption(int option, boolean use)
	{
		// Sets or clears the given bit in _option, leaving the other bits unchanged.
		if(use)
		{
			_option |= option;
		}
		else
		{
			_option &= ~option;
		}
	}
	
	/**
	 * Sets the default page id.
	 * 
	 * @param id
	 *            the new page id to select
	 */
	public void setDefaultPageId(String id)
	{
		_default_page_id = id;
	}

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
	public void run()
    {
        Shell shell = null;
        // With no window, including after dispose, the dialog opens with no parent shell.
        if (_window != null)
        {
			shell = _window.getShell();
        }

		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
		if(_visible_page_ids != null && _visible_page_ids.length > 0
				&& (_option & STRICT_PAGE_VISIBILITY_REQUIRED) != 0)
		{
			manager = createRestrictedManager(manager, _visible_page_ids);
		}
		PreferenceDialog dialog = new ExpandablePreferenceDialog(shell, manager);

		// The default page is selected whether or not visible ids are set.
		if(_visible_page_ids != null && _visible_page_ids.length > 0)
		{
			if(_default_page_id != null)
			{
				dialog.setSelectedNode(_default_page_id);
			}
		}
		else if(_default_page_id != null)
		{
			dialog.setSelectedNode(_default_page_id);
		}
		
		dialog.open();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.actions.ActionFactory.IWorkbenchAction#dispose()
     */
    public void dispose() 
    {
        _window = null;
    }

	private static PreferenceManager createRestrictedManager(PreferenceManager source, String[] ids)
	{
		PreferenceManager restricted = new PreferenceManager();
		for (String id : ids)
		{
			for (Object element : source.getElements(PreferenceManager.PRE_ORDER))
			{
				IPreferenceNode node = (IPreferenceNode) element;
				if (id.equals(node.getId()))
				{
					restricted.addToRoot(node);
					break;
				}
			}
		}
		return restricted;
	}

	private int _option = 0;
	private static final int STRICT_PAGE_VISIBILITY_REQUIRED = 1;
	private String[] _visible_page_ids;
	private String _default_page_id;
    private IWorkbenchWindow _window;

	/**
	 * Creates the license action.
	 * 
	 * @param window
	 *            the window
	 * 
	 * @return the open preference page action
	 */
	public static OpenPreferencePageAction createLicenseAction(IWorkbenchWindow window)
	{
		OpenPreferencePageAction licensesaction = new OpenPreferencePageAction(window);
		licensesaction.setText(TextFactory.getText("Licenses...")); //$NON-NLS-1$
		licensesaction.setVisiblePageIds(
				"com.dalvinia.plugin.wpicore.prefs.privilege",  //$NON-NLS-1$
				"com.dalvinia.plugin.wpicore.prefs.portal");  //$NON-NLS-1$
		// The default page is one of the two visible ids.
		licensesaction.setDefaultPageId("com.dalvinia.plugin.wpicore.prefs.privilege"); //$NON-NLS-1$
		
		return licensesaction;
	}
}
