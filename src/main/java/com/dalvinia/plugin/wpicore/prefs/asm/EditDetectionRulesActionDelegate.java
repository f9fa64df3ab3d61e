/*
 * Action delegate that opens the preferences dialog limited to four detection-rule pages, with the
 * detector rules page selected first. init stores the workbench window, dispose clears it, and
 * selection changes are ignored.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.OpenPreferencePageAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class EditDetectionRulesActionDelegate implements IWorkbenchWindowActionDelegate
{

	@SuppressWarnings("deprecation")
	public void run(IAction action)
	{
		// Before init or after dispose the window is null, so the action returns without opening
		// anything.
		if (_window == null)
			return;
		OpenPreferencePageAction open = new OpenPreferencePageAction(_window);
		open.setText(TextFactory.getText("Detection_Rules...")); 
		// Only pages with these ids are shown in the dialog; the default page set below is one of
		// them.
		open.setVisiblePageIds(
			"com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2",
			"com.dalvinia.plugin.wpicore.prefs.FieldNameEquivalencyPreferencePage",
			"com.dalvinia.plugin.wpicore.prefs.asm.DynamicallyNamedFieldsPreferencesPage",
			"com.dalvinia.plugin.wpicore.prefs.asm.IgnoredFieldsPreferencePage");
		open.setDefaultPageId("com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2");
		open.setEnabled(true);
		open.run();
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		// do nothing
	}

	public void init(IWorkbenchWindow window)
	{
		_window = window;
	}

	public void dispose()
	{
		_window = null;
	}

	private IWorkbenchWindow _window;

}
