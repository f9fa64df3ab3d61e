/*
 * Builds a panel that stacks five toolbars in one composite and shows only the one that matches
 * the current testcase selection and replay state. Selection changes and asynchronous
 * application-state changes both run the same method, which resolves the selection to a single
 * testcase, asks PlaybackSelectionListenerAction for its status and sets the StackLayout's top
 * control. The latest resolved selection is kept so that a state change can be judged without a
 * new selection event. The drop-down play action is created once and appears in both the ready and
 * paused toolbars.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.testcase.LoadTestTestcaseAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction.TestcaseSelectionStatus;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class ReplayControlPanel {
    
    private Composite _control;
    private StackLayout _layout;   
    
    private Composite _ready_to_replay_control;
    private Composite _currently_replaying_control;
    private Composite _currently_paused_control;  
    private Composite _done_replaying_control;
    private Control _currently_recording_control;
      
    /**
     * One instance is shared by two toolbars, so the chosen play option and its checked radio item
     * are the same in both.
     */
    private IAction _play_multi_action;    
    
    /**
     * Null until the first selection event arrives; it holds the already resolved selection, not
     * the raw one.
     */
    private ISelection _most_recent_selection;
    
    public Control createControl(Composite parent, ActionContributionItemFactory factory) {       
       _control = new Composite(parent, SWT.NONE);
       _layout = new StackLayout();
       _control.setLayout(_layout);
       
       // This must exist before the ready and paused toolbars are built, since both add this same
       // action.
       _play_multi_action = PlayMultiAction.createPlayMultiAction(factory);
       // The ready toolbar is shown first, before any selection or state has been evaluated; the
       // other composites stay hidden until reactToStateChange picks one of them.
       _layout.topControl = createReadyToReplayControl(_control,factory);
       createReplayingControl(_control,factory);
       createPausedControl(_control,factory);      
       createDoneReplayingControl(_control, factory);
       _currently_recording_control = ControlPanels.createRecordingControl(_control,factory);
       
       // Registered last because reactToStateChange reads every composite and the layout, which
       // must already be assigned by then.
       registerListeners(factory.getSelectionAttachment());
       return _control;    
    }  
    
    private Control createReadyToReplayControl(Composite parent, ActionContributionItemFactory factory) {    
       _ready_to_replay_control = new Composite(parent, SWT.NONE);
       _ready_to_replay_control.setLayout(ControlPanels.createLayout());         
                                    
       final ToolBarManager tb = new ToolBarManager(SWT.FLAT | SWT.WRAP);  
       tb.add(factory.wrapWithoutSelection(_play_multi_action));
       tb.add(factory.wrap(new LoadTestTestcaseAction(32)));
       tb.add(new Separator());
       tb.add(factory.wrap(new ConfigureForReplayAction(32)));
       tb.createControl(_ready_to_replay_control).setLayoutData(ControlPanels.createLayoutData());         
      
       return _ready_to_replay_control;
    }
    
     private Control createPausedControl(Composite parent, ActionContributionItemFactory factory) {
          _currently_paused_control = new Composite(parent, SWT.NONE);
          _currently_paused_control.setLayout(ControlPanels.createLayout());
                   
          final ToolBarManager tb = new ToolBarManager();  
          tb.add(factory.wrapWithoutSelection(_play_multi_action));
          tb.add(factory.wrap(new StopReplayAction(24)));
          tb.createControl(_currently_paused_control).setLayoutData(ControlPanels.createLayoutData());
          
          return _currently_paused_control;
     }
    
    private Control createReplayingControl(Composite parent, ActionContributionItemFactory factory) {           
       _currently_replaying_control = new Composite(parent, SWT.NONE);
       _currently_replaying_control.setLayout(ControlPanels.createLayout());
      
       final ToolBarManager tb = new ToolBarManager(SWT.FLAT | SWT.WRAP);            
       tb.add(factory.wrap(new PauseReplayAction(24)));
       tb.add(factory.wrap(new StopReplayAction(24)));
       tb.createControl(_currently_replaying_control).setLayoutData(ControlPanels.createLayoutData());       
       
       return _currently_replaying_control;
    }
      
     private Control createDoneReplayingControl(Composite parent, ActionContributionItemFactory factory) {    
       _done_replaying_control = new Composite(parent, SWT.NONE);
       _done_replaying_control.setLayout(ControlPanels.createLayout());
       
       final ToolBarManager tb = new ToolBarManager(SWT.FLAT | SWT.WRAP);  
       tb.add(factory.wrap(new RewindReplayAction(24)));

       tb.createControl(_done_replaying_control).setLayoutData(ControlPanels.createLayoutData());         
       return _done_replaying_control;
    }
      
    private void reactToStateChange(final ISelection selection) {
        // The selection is stored after resolving, so the state listener re-runs with it. A
        // resolved selection of any other type than the two testcase selections gives
        // NOT_VIABLE_FOR_REPLAY.
        _most_recent_selection = PeltaNorSelections.resolveToSingleTestcase(selection);
        final TestcaseSelectionStatus status = PlaybackSelectionListenerAction.isSelectionViable(_most_recent_selection, AppStateMonitor.getInstance().getState());
                
        // Both VIABLE_FOR_REPLAY and NOT_VIABLE_FOR_REPLAY show the ready toolbar. For example,
        // selecting a replay testcase after its replay has stopped gives DONE_REPLAYING and shows
        // the rewind toolbar, and CURRENTLY_RECORDING can only come from the HTTP testcase path.
        if (status == TestcaseSelectionStatus.VIABLE_FOR_REPLAY) {
            _layout.topControl = _ready_to_replay_control;
        } else if (status == TestcaseSelectionStatus.CURRENTLY_REPLAYING) {
            _layout.topControl = _currently_replaying_control;
        } else if (status == TestcaseSelectionStatus.CURRENTLY_PAUSED) {
            _layout.topControl = _currently_paused_control;
        } else if (status == TestcaseSelectionStatus.DONE_REPLAYING) {
            _layout.topControl = _done_replaying_control;
        } else if (status == TestcaseSelectionStatus.CURRENTLY_RECORDING) {
            _layout.topControl = _currently_recording_control;
        } else if (status == TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY) {
            _layout.topControl = _ready_to_replay_control;
        }
        
        // A StackLayout only brings the new top control into view when it is laid out; the parent
        // is laid out too so that its layout is recomputed after the switch.
        _control.layout();
        _control.getParent().layout();
    }
    
    private void registerListeners(SelectionAttachment selection) { 
                         
        selection.attach(new ISelectionListener() {
            @Override
            public void selectionChanged(IWorkbenchPart part, ISelection new_selection) {
                reactToStateChange(new_selection);
            }                     
        }, _control);
        
        // This passes the stored selection rather than waiting for a new one, so the panel follows
        // replay progress while the selection stays the same.
        AppStateMonitor.getInstance().addAsyncAppStateListener(new AppStateListener() {
            @Override
            public void applicationStateChanged(AppState state) {
                reactToStateChange(_most_recent_selection);
            }     
        }, _control);
    }    
}
