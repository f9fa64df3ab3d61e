/*
 * Decides whether a load profile may run. It first asks an open LoadtestConfigEditor showing that
 * same profile object, then runs LPValidation on the profile itself, and both checks must pass.
 * With no matching editor, the validation result alone decides.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.model.LPValidationState;
import com.webperfcenter.trainer.model.LoadProfile;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class LoadtestConfigStatusManager
{
	public static boolean validToTest(LoadProfile lp)
	{
		LoadtestConfigEditor ed = LoadtestConfigStatusManager.findLoadtestEditor(lp, false);
		// An editor reporting invalid returns false at once, even if model validation would pass.
		if (ed != null && !ed.validToTest())
			return false;

		LPValidation validator = new LPValidation();
		@SuppressWarnings("deprecation")
		LPValidationState status = validator.validate(lp);
		if (!status.isValid())
			return false;

		return true;
	}


	/**
	 * This is not the smartest way to find an open load profile editor
	 *  - Find it another way before doing this.
	 * @param activate_page whether to activate the loadtest editor's containing page before returning
	 */
	private static LoadtestConfigEditor findLoadtestEditor(LoadProfile lp, boolean activate_page)
	{
		// Without a workbench or an active window, no editor is found and only model validation
		// applies.
		if (PlatformUI.getWorkbench() == null || PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null)
			return null;

		IWorkbenchPage[] pages = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
		for (int i = 0; i < pages.length; i++)
		{
			IEditorReference[] editors = pages[i].getEditorReferences();

			// getEditor(true) restores every editor on the page first, so the loop below can reach
			// editors that were not yet instantiated through getEditor(false).
			for (int j = 0; j < editors.length; j++) {
				editors[j].getEditor(true);
			}

			for (int j = 0; j < editors.length; j++)
			{
				IEditorPart ed = editors[j].getEditor(false);

				if (ed instanceof LoadtestConfigEditor)
				{
					// The match is by identity, so an equal but distinct profile object is not
					// matched.
					if (((LoadtestConfigEditor)ed).getLoadtest() == lp)
					{
						if (activate_page)
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().setActivePage(pages[i]);
						return (LoadtestConfigEditor)ed;
					}
				}
			}
		}
		return null;
	}
}
