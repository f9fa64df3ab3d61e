/*
 * Starts a real browser recording from the navigator into a repository chosen from the selection.
 * updateSelection stores that repository in a field, and run later reads it. What run records into
 * therefore depends on the most recent selection update that found a repository.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction;
import com.dalvinia.plugin.wpicore.recording.RecordingStarter;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An action to start a new real browser recording session from the navigator.
 */
public class NewRealBrowserRecordingAction extends PlaybackSelectionListenerAction {
	/**
	 * Set only when the recording starter returns a non-null repository. Otherwise it keeps the
	 * value from an earlier selection, or null if none was ever found.
	 */
	private Repository _target_repository;

	public NewRealBrowserRecordingAction(int size) {
		super(TextFactory.getText("Record_Real_Browser"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "chrome-icon.png"));
		setToolTipText("Record browser interactions using Chrome WebDriver");
	}

	public boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}
		if (getNavigatorSelection() == null) {
			return false;
		}
		// With no repository selected, the command is enabled regardless of write access or
		// application state. This path returns before the target repository is looked up, so the
		// field keeps its earlier value.
		if (getNavigatorSelection().getSelectedRepositories().size() == 0){
			// if no repositories are selected then recording is allowed.
			return true;
		}
		
		// With repositories selected, the command needs exactly one, write access, and the idle
		// application state. For example, two selected repositories give false.
		boolean result = getNavigatorSelection().getSelectedRepositories().size() == 1 && getNavigatorSelection().selectionIsWriteEnabled() && AppStateMonitor.getInstance().getState() == AppState.IDLE;

		// The target is looked up even when result is false, so a disabled update can still change
		// the stored repository.
		Repository repo = RecordingStarter.getTargetRepository(getNavigatorSelection());
		if (repo != null) {
			_target_repository = repo;
		}

		return result;
	}

	public void run() {
		NavigatorUtils.clearUndoHistory();
		RecordingStarter action = new RecordingStarter();
		action.startRealBrowserRecording(_target_repository);
	}
}
