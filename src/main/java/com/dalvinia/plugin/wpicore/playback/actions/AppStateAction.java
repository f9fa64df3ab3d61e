/*
 * Base for selection-driven actions whose enablement must also follow the application state. The
 * constructor registers a nested listener with the state monitor that holds the action only
 * weakly, so that registration alone does not keep the action alive. Once the action has been
 * collected, the next notification removes that listener. While the action lives, each
 * notification is posted to the workbench display thread, where applicationStateChanged recomputes
 * enablement from the subclass's updateSelection.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;

import java.lang.ref.WeakReference;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public abstract class AppStateAction extends BaseSelectionListenerAction
                                     implements AppStateListener
{
    protected AppStateAction (String text)
    {
        super (text);
        AppStateMonitor.getInstance().addAppStateListener (new AppStateActionListener (this));
    }


    @Override
    public void applicationStateChanged (final AppState state)
    {
        // The state argument is ignored; updateSelection reads whatever it needs itself.
        super.setEnabled (updateSelection (getStructuredSelection()));
    }


    private final static class AppStateActionListener implements AppStateListener
    {
        private final WeakReference<AppStateAction> _action;

        public AppStateActionListener (AppStateAction action)
        {
            _action = new WeakReference<AppStateAction> (action);
        }


        public void applicationStateChanged (final AppState state)
        {
            final AppStateAction action = _action.get();
            if (action == null)
            {
                AppStateMonitor.getInstance().removeAppStateListener (this);
            }
            else
            {
                PlatformUI.getWorkbench().getDisplay().asyncExec (new Runnable()
                {
                    public void run()
                    {
                        action.applicationStateChanged (state);
                    }
                });
            }
        }
    }
}
