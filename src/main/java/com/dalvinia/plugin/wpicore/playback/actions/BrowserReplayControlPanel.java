/*
 * Builds a panel whose stack layout shows either a replay toolbar or a recording toolbar,
 * depending on the application state. createControl must run before the other methods, because it
 * creates the play multi action through the factory, both toolbars and the listeners. Selection
 * changes and state changes both end in reactToStateChange, which remembers the resolved browser
 * selection and picks the visible toolbar. State notifications reuse the last remembered selection
 * because they carry none.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.testcase.LoadTestTestcaseAction;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class BrowserReplayControlPanel
{
    private Composite _control;
    private StackLayout _stack;
    private Composite _ready_to_replay_control;
    private Control _recording_control;
    private PlayBrowserMultiActionFactory _multi_action_factory;
    private IAction _multi_action;
    private Runnable _browser_type_selection_listener;
    private BrowserTestcaseSelection _most_recent_selection;

    public Control createControl (Composite parent, ActionContributionItemFactory cif)
    {
        _control = new Composite (parent, SWT.NONE);
        _stack = new StackLayout();
        _control.setLayout (_stack);

        _multi_action_factory = new PlayBrowserMultiActionFactory();
        // The field is read only when the factory fires, so setBrowserTypeSelectionListener may be
        // called before or after createControl.
        _multi_action_factory.setBrowserTypeSelectionListener (new Runnable() { public void run () { _browser_type_selection_listener.run(); } });

        // The multi action must exist before the replay control is built, since the replay toolbar adds it.
        _multi_action = _multi_action_factory.createPlayMultiAction (cif);

        _recording_control = ControlPanels.createRecordingControl (_control, cif);
        // Both toolbars are children of the stacked composite, and the replay toolbar is shown
        // first until a state change says otherwise.
        _stack.topControl = createReplayControl (_control, cif);

        // Listeners are registered last because reactToStateChange needs the stack and both
        // toolbars in place.
        registerListeners (cif.getSelectionAttachment());

        return _control;
    }


    private Control createReplayControl (Composite parent, ActionContributionItemFactory cif)
    {
        _ready_to_replay_control = new Composite (parent, SWT.NONE);
        _ready_to_replay_control.setLayout (createLayout());

        ToolBarManager tb = new ToolBarManager (8520000);

        tb.add (_multi_action);
        // Besides the multi action, a separate button plays in next-transaction mode.
        tb.add (cif.wrap (new PlayBrowserAction (PlayModes.playNextTransaction())));

        tb.add (new Separator());
        tb.add (cif.wrap (new StopBrowserReplayAction()));
        tb.add (cif.wrap (new PauseBrowserReplayAction()));

        tb.add (new Separator());
        tb.add (cif.wrap (new LoadTestTestcaseAction (32)));

        tb.createControl (_ready_to_replay_control).setLayoutData (createLayoutData());

        return _ready_to_replay_control;
    }


    private static Layout createLayout()
    {
        return new GridLayout (1, false);
    }

    private static Object createLayoutData()
    {
        return new GridData (SWT.FILL, SWT.CENTER, true, true);
    }


    public void setBrowserTypeSelectionListener (Runnable runnable)
    {
        _browser_type_selection_listener = runnable;
    }


    /**
     * Delegates to the factory, so this is only usable after createControl has created it.
     */
    public BrowserSpecification getSelectedBrowserSpecification()
    {
        return _multi_action_factory.getSelectedBrowserSpecification();
    }


    private void reactToStateChange (ISelection selection)
    {
        // Stored so that later state notifications, which bring no selection of their own, can
        // reuse it.
        _most_recent_selection = PeltaNorSelections.resolveToBrowser (selection);

        AppState state = AppStateMonitor.getInstance().getState();
        // RECORDING shows the recording toolbar and the other listed states show the replay
        // toolbar; a state not listed here leaves the current top control as it is.
        switch (state)
        {
            case IDLE:
            case REPLAYING:
            case LOADTESTING:
            case REPLAYING_PAUSED:
            case REPLAYING_THINKING:
            {
                _stack.topControl = _ready_to_replay_control;
                break;
            }
            case RECORDING:
            {
                _stack.topControl = _recording_control;
                break;
            }
        }
        // A StackLayout applies a new topControl only when the composite is laid out again, so the
        // switch becomes visible through this call.
        AsyncUpdater.getInstance().layout (_control);
    }


    private void registerListeners (SelectionAttachment selection)
    {
        ISelectionListener listener = new ISelectionListener()
        {
            public void selectionChanged (IWorkbenchPart part, ISelection new_selection)
            {
                reactToStateChange (new_selection);
            }
        };
        selection.attach (listener, _control);

        AppStateMonitor.getInstance().addAsyncAppStateListener (new AppStateListener()
        {
            public void applicationStateChanged (AppState state)
            {
                // Until the first selection event arrives, this passes null as the selection.
                reactToStateChange (_most_recent_selection);
            }
        }, _control);
    }
}
