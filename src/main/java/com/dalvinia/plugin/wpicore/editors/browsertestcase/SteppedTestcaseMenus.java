/*
 * Fills a context menu for a stepped testcase with new action instances, each wrapped by the given
 * factory. Separators split the menu into groups: current step and breakpoint, insert, then cut,
 * copy, paste and delete, and finally edit.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.CutStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.EditStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.InsertStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.PasteStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.SetCurrentStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ToggleBreakpointAction;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

public class SteppedTestcaseMenus
{
    /**
     * Each call builds fresh actions, separate from those the editor registers as global handlers,
     * so menus share no action state with the editor or with each other.
     */
    public static void fillMenu(final IMenuManager menu, final ActionContributionItemFactory factory)
    {
        menu.add(factory.wrap(new SetCurrentStepAction()));
        menu.add(factory.wrap(new ToggleBreakpointAction()));
        menu.add(new Separator());
        menu.add(factory.wrap(new InsertStepAction()));
        menu.add(new Separator());
        menu.add(factory.wrap(new CutStepAction(CutStepAction.Mode.CUT)));
        menu.add(factory.wrap(new CutStepAction(CutStepAction.Mode.COPY)));
        menu.add(factory.wrap(new PasteStepAction()));
        menu.add(factory.wrap(new CutStepAction(CutStepAction.Mode.DELETE)));
        menu.add(new Separator());
        menu.add(factory.wrap(new EditStepAction()));
    }

}
