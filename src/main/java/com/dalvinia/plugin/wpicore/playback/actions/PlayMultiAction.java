/*
 * Builds the toolbar play button as a MultiAction whose current action is one of five PlayActions,
 * plus a drop-down menu of radio items that switch it. Choosing a radio item unchecks every item,
 * checks itself, installs its PlayAction and stores its text as the most recently used play action
 * in SystemProperties. When the button is built, that stored name decides which option starts
 * selected.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;

/**
 * This action maintains list of all of the various {@link InteractivePlayMode} configurations
 */
public class PlayMultiAction {

    public static IAction createPlayMultiAction(ActionContributionItemFactory factory) {
        final MultiAction<Action> result  = new MultiAction<Action>();
        final List<IAction> actions = new ArrayList<IAction>();
        final MenuManager menu = new MenuManager();
        final PlayAction normal_play = constructRadioOption(menu, factory, result, actions, new PlayAction(24, PlayModes.playWithLimitedThinkTime()));        
        // This runs after the first option is built and before the rest, so limited think time is
        // the default, and any later option whose text matches the stored name still replaces it.
        result.setAction(normal_play);        
        constructRadioOption(menu, factory, result, actions, new PlayAction(24, PlayModes.playWithoutThinkTime()));
        constructRadioOption(menu, factory, result, actions, new PlayAction(24, PlayModes.playNextPage()));
        constructRadioOption(menu, factory, result, actions, new PlayAction(24, PlayModes.playNextTransaction()));
        constructRadioOption(menu, factory, result, actions, new PlayAction(24, PlayModes.playWithRecordedThinkTime()));       
        result.setMenuCreator(new MenuManagerMenuCreator(menu));
        return result;
    }

    private static void setAction(MultiAction<Action> multi, Action action) {
        multi.setAction(action);
        SystemProperties.getInstance().setMostRecentlyUsedPlayActionName(action.getText());
    }
    
    private static PlayAction constructRadioOption(final MenuManager menu, 
                                                 ActionContributionItemFactory factory,
                                                 final MultiAction<Action> multi,
                                                 final List<IAction> actions,
                                                 final PlayAction action) {
        final Action wrapped_action = new Action(action.getText(), IAction.AS_RADIO_BUTTON){  
            @Override
            public void run() {
                // The shared list holds every radio item built so far, so all of them are cleared
                // first and then only this one is checked again.
                for (IAction a: actions) {
                    a.setChecked(false);
                }
                super.setChecked(true);             
                setAction(multi, action);
            }
        };
            
        wrapped_action.setImageDescriptor(action.getImageDescriptor());  
        actions.add(wrapped_action);
        menu.add(factory.wrap(wrapped_action, action));      
        // This restores the last choice: matching text makes this the current action and checks
        // its item. Null text or no match leaves the item unchecked, and if nothing matches, every
        // item starts unchecked.
        if (action.getText() != null && action.getText().equals(SystemProperties.getInstance().getMostRecentlyUsedPlayActionName())) {
            multi.setAction(action);
            wrapped_action.setChecked(true);
        } else {
            wrapped_action.setChecked(false);
        }
        return action;
    }
}
