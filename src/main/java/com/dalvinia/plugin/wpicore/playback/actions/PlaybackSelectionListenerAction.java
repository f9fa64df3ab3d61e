package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.recorder.Recorder;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ITestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;

import org.eclipse.jface.viewers.ISelection;

/**
 * This provides some tools that are very handy for playback controlling actions.
 */
public class PlaybackSelectionListenerAction extends AppStateAction {

    /**
     * The state of the Testcase based on the Replayer state
     */
    public enum TestcaseSelectionStatus {
        NOT_VIABLE_FOR_REPLAY,  // There is not testcase to play, or the testcase selection is not appropriate for some reason
        VIABLE_FOR_REPLAY,  // This Testcase is not currently being replayed, but replay would be fine for a specific real or replay Testcase
        CURRENTLY_PAUSED,  // The Replayer is currently paused using this testcase
        CURRENTLY_REPLAYING,  // The Replayer is currently playing or thinking on this Testcase
        CURRENTLY_RECORDING,  // If this Testcase is being recorded, that might be important too
        DONE_REPLAYING; //  Replay has completed and there is nothing more to do
        
        /**
         * @return true if the TestcaseSelectionStatus suggests that we can do something with the Testcase
         */
        public boolean isViableForSomething() {
            // CURRENTLY_RECORDING, CURRENTLY_PAUSED and CURRENTLY_REPLAYING all count as viable
            // here.
            return (this != NOT_VIABLE_FOR_REPLAY && this != DONE_REPLAYING);
        }
    }
    
    protected PlaybackSelectionListenerAction(String text) {
        super(text);       
        // Starts disabled; nothing in this class enables it.
        setEnabled(false);
    }
 
    /**
     * @return The HTTP or browser testcase selection resolved from the current selection.
     * returns null if neither is available.
     */
    public ITestcaseSelection getTestcaseSelection() {
        // An HTTP testcase selection wins over a browser one. Each getter resolves the current
        // selection again, so a getter may run twice.
        if (getHTTPTestcaseSelection() != null) {
            return getHTTPTestcaseSelection();
        }
        if (getBrowserTestcaseSelection() != null) {
            return getBrowserTestcaseSelection();
        }
        return null;
    }     

    /**
     * @return the HTTPTestcaseSelection for the current selection or null if not appropriate or none available.
     */
    public ISingleTestcaseMultipleElementsSelection getHTTPTestcaseSelection() {
        final ISelection s = PeltaNorSelections.resolveSingular(getStructuredSelection());
        if (s instanceof ISingleTestcaseMultipleElementsSelection) {
            return (ISingleTestcaseMultipleElementsSelection) s;
        } else {
            return null;
        }
    }
    
    /**
     * @return the BrowserTestcaseSelection for the current selection or null if not appropriate or none available.
     */
    public BrowserTestcaseSelection getBrowserTestcaseSelection() {
        final ISelection s = PeltaNorSelections.resolveSingular(getStructuredSelection());
        if (s instanceof BrowserTestcaseSelection) {
            return (BrowserTestcaseSelection) s;
        } else {
            return null;
        }
    }    

    public LoadProfileSelection getLoadProfileSelection() {
        final ISelection s = PeltaNorSelections.resolveSingular(getStructuredSelection());
        if (s instanceof LoadProfileSelection) {
            return (LoadProfileSelection) s;
        } else {
            return null;
        }
    }     
    
    /**
     * @return the NavigatorSelection for the current selection or null if not appropriate or none available.
     */
    public NavigatorSelection getNavigatorSelection() {
        final ISelection s = NavigatorSelection.resolveAsNavigatorSelection(getStructuredSelection());
        if (s instanceof NavigatorSelection) {
            return (NavigatorSelection) s;
        } else {
            return null;
        }
    }      
    
    /**
     * @return true if there is a valid LoadProfile selected and the application is idle
     */
    public boolean isLoadTestSelectionValid() {
        final LoadProfileSelection load_profile_selection = getLoadProfileSelection();
        if (load_profile_selection == null) {
            return false;
        }
        // The load profile must pass LPValidation before the app state is looked at. Any state
        // other than IDLE gives false.
        if (!new LPValidation().validate(load_profile_selection.getLoadProfile()).isValid()) {
            return false;
        }
        
        final AppState state = AppStateMonitor.getInstance().getState();
        return (state == AppState.IDLE);
    }      
    
    /**
     * @return true if there is a Testcase selected and it is viable for replay now
     */
    public boolean isCurrentTestcaseSelectionValid() {
        // A missing HTTP testcase selection maps to NOT_VIABLE_FOR_REPLAY, so this returns false.
        return isTestcaseSelectionViable(getHTTPTestcaseSelection(), AppStateMonitor.getInstance().getState()).isViableForSomething();
    }          
    
    
    /**
     * @return true if there is a Testcase selected and it is viable for replay now
     */
    public boolean isCurrentRealBrowserSelectionValid() {
        return isBrowserTestcaseSelectionViable(getBrowserTestcaseSelection(), AppStateMonitor.getInstance().getState()).isViableForSomething();
    }       

    /**
     * Based on the AppState, can we get a Testcase out of an ISelection that would be viable for replay?
     */
  public static TestcaseSelectionStatus isSelectionViable(ISelection selection, AppState state) {
        // The browser check comes first, so a selection of both types follows the browser rules.
        // Any other selection, including null, is NOT_VIABLE_FOR_REPLAY.
        if (selection instanceof BrowserTestcaseSelection) {
            return isBrowserTestcaseSelectionViable((BrowserTestcaseSelection)selection, state);
        }
        if (selection instanceof ISingleTestcaseMultipleElementsSelection) {
            return isTestcaseSelectionViable((ISingleTestcaseMultipleElementsSelection)selection, state);
        }
        return TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;   
    }
  
  public static TestcaseSelectionStatus isBrowserTestcaseSelectionViable(BrowserTestcaseSelection selection,
                                                                         AppState state) {
        if (selection == null) {
            return TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
        }                 

        // Compared by identity with the Replayer's testcase. A match that is neither paused,
        // playing nor thinking falls through to the idle check. This method never returns
        // DONE_REPLAYING or CURRENTLY_RECORDING.
        if (selection.getTestcase() == Replayer.getInstance().getTestcase()) {
            if (Replayer.getInstance().isPaused()) {
                return TestcaseSelectionStatus.CURRENTLY_PAUSED;
            }
            if (Replayer.getInstance().isPlaying() || Replayer.getInstance().isThinking()) {
                return TestcaseSelectionStatus.CURRENTLY_REPLAYING;
            }                     
        }               
        if (AppStateMonitor.getInstance().getState() == AppState.IDLE) {
            return TestcaseSelectionStatus.VIABLE_FOR_REPLAY;
        }
        
        return TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;         
  }
    

  public static TestcaseSelectionStatus isTestcaseSelectionViable(ISingleTestcaseMultipleElementsSelection selection,
                                                                         AppState state) {
        if (selection == null) {
            return TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
        }

        // Matched by identity against the Replayer's replay testcase. This runs before the replay
        // rule below, so a replay that is being played or is paused reports that status instead of
        // DONE_REPLAYING.
        if (selection.getRootOrReplayTestcase() == Replayer.getInstance().getReplayTestcase()) {
            if (Replayer.getInstance().isPaused()) {
                return TestcaseSelectionStatus.CURRENTLY_PAUSED;
            }
            if (Replayer.getInstance().isPlaying() || Replayer.getInstance().isThinking()) {
                return TestcaseSelectionStatus.CURRENTLY_REPLAYING;
            }                     
        }               

        // Any other replay testcase is DONE_REPLAYING, whatever the app state.
        if (selection.isReplay()) {  // no more replays of replays
            return TestcaseSelectionStatus.DONE_REPLAYING;
        }

        if (selection.getRepository() == null || !selection.getRepository().isWriteEnabled()) {
                // That means this is probably not a real Testcase
            return TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
        }

        // Recorder.getInstance is reached only once Recorder.isInitialized is true. The root
        // testcase is compared by identity.
        if (Recorder.isInitialized()) {
            if (selection.getRootTestcase() == Recorder.getInstance().getCurrentTestcase()) {
                return TestcaseSelectionStatus.CURRENTLY_RECORDING;
            }
        }          

        // Reaching VIABLE_FOR_REPLAY requires IDLE; every other state ends as
        // NOT_VIABLE_FOR_REPLAY.
        if (state ==  AppState.IDLE && !selection.isReplay()) {
            return TestcaseSelectionStatus.VIABLE_FOR_REPLAY;
        }
        
        return TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;               
    }  
}
