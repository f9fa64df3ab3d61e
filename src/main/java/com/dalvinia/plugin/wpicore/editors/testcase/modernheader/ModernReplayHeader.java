/*
 * Builds the test case editor's header, with a toggle between the original recording and its
 * replays on the left and an options button on the right. It creates a ToggleButtonGroup and a
 * gear push button in a two-column grid. refresh() rebuilds the labels and the replay dropdown
 * from the TestcaseSelectionContext. It runs once at construction, again on every selection change
 * the context reports, and again when a replay stops. Most public setters only forward to the
 * toggle group, so a later refresh can overwrite what they set.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.modernheader;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.DateUtil;
import com.dalvinia.plugin.wpicore.editors.testcase.IReplaySelectionBar;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseSelectionContext;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Age;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ModernReplayHeader extends Composite implements IReplaySelectionBar {
	private TestcaseSelectionContext selectionContext;
	private ToggleButtonGroup toggleGroup;
	private Button optionsButton;

	private Image recordingIconUnselected;
	private Image recordingIconSelected;
	private Image replayIconUnselected;
	private Image replayIconSelected;
	private Image gearIcon;

	public ModernReplayHeader(Composite parent, TestcaseSelectionContext context) {
		super(parent, SWT.NONE);
		this.selectionContext = context;

		// Icons must load first, because createContent hands them to the toggle group and the
		// options button.
		loadIcons();
		createContent();

		// With a null context no listener is registered and no initial refresh happens, so the
		// group keeps its defaults: "Original" / "Replay", with replay selected.
		if(context != null) {
				context.addListener(new TestcaseSelectionContext.TestcaseChangeListener() {
					@Override
					public void testcaseSelectionChanged(TestcaseSelectionContext ctx) {
						System.out.println("[LISTENER] testcaseSelectionChanged() called, thread="+Thread.currentThread().getName());
						ModernReplayHeader.this.refresh();
					}
				});

			// Fills the labels and dropdown from the test case that is already selected, since the
			// listener only fires on later changes.
			refresh();
		}
	}

	private void loadIcons() {
		WPImageCache cache = WPImageCache.getInstance();
		// Each lookup has its own try block, so a failed icon leaves only that field null.
		// setButtonIcons skips a button unless both of its icons loaded, and the gear image is
		// applied only when non-null.
		try { recordingIconUnselected = cache.getImage("24x24/testcase.png"); } catch(Exception e) { }
		try { recordingIconSelected = cache.getImage("24x24/testcase-active.png"); } catch(Exception e) { }
		try { replayIconUnselected = cache.getImage("24x24/replay.png"); } catch(Exception e) { }
		try { replayIconSelected = cache.getImage("24x24/replay-active.png"); } catch(Exception e) { }
		try { gearIcon = cache.getImage("24x24/settings.png"); } catch(Exception e) { }
	}

	private void createContent() {
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 6;
		layout.horizontalSpacing = 16;
		setLayout(layout);

		toggleGroup = new ToggleButtonGroup(this, SWT.NONE);
		toggleGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		toggleGroup.setButtonIcons(recordingIconUnselected, recordingIconSelected,
		                           replayIconUnselected, replayIconSelected);

		optionsButton = new Button(this, SWT.PUSH | SWT.FLAT);
		if(gearIcon != null) {
			optionsButton.setImage(gearIcon);
		}
		optionsButton.setToolTipText("Options");
		// Grabbing excess horizontal space pushes the options button to the far right of the
		// second column.
		optionsButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
	}

	/**
	 * Sets the recording age display.
	 */
	public void setRecordingAge(String age) {
		// The "Recording" label set here is replaced by "Original" on the next refresh.
		toggleGroup.setRecordingInfo("Recording", age);
	}

	/**
	 * Sets the current replay info.
	 */
	public void setCurrentReplay(String replayName, String age) {
		toggleGroup.setReplayInfo("Replay: " + replayName, age);
	}

	/**
	 * Adds a replay to the dropdown menu.
	 */
	public void addReplayToMenu(String replayId, String replayName, String timestamp) {
		toggleGroup.addReplayMenuItem(replayId, replayName, timestamp);
	}

	/**
	 * Clears all replay menu items.
	 */
	public void clearReplayMenu() {
		toggleGroup.clearReplayMenuItems();
	}

	/**
	 * Sets whether replay view is shown.
	 */
	public void setShowingReplay(boolean showingReplay) {
		toggleGroup.setShowingReplay(showingReplay);
	}

	/**
	 * Returns whether replay view is shown.
	 */
	public boolean isShowingReplay() {
		return toggleGroup.isShowingReplay();
	}

	/**
	 * Adds a view mode listener.
	 */
	public void addViewModeListener(ToggleButtonGroup.ViewModeListener listener) {
		toggleGroup.addViewModeListener(listener);
	}

	/**
	 * Adds a replay selected listener.
	 */
	public void addReplaySelectedListener(ToggleButtonGroup.ReplaySelectedListener listener) {
		toggleGroup.addReplaySelectedListener(listener);
	}

	/**
	 * Adds a listener for the options button.
	 */
	public void addOptionsListener(SelectionListener listener) {
		optionsButton.addSelectionListener(listener);
	}

	@Override
	public void handleReplayStarted(HTTPTestCaseReplay replay) {
		// Update button group to show this replay is active
		toggleGroup.setReplaying(true);

		// Update currently showing replay in the context
		if(selectionContext != null) {
				selectionContext.showReplay(replay);
		}

		// setShowingReplay notifies view-mode listeners, so it is called only when the view
		// actually switches to replay.
		if(!toggleGroup.isShowingReplay()) {
			toggleGroup.setShowingReplay(true);
		}

		// Force parent to recalculate layout
		if(getParent() != null && !getParent().isDisposed()) {
			getParent().layout(true, true);
		}
	}

	@Override
	public void handleReplayStopped(HTTPTestCaseReplay replay) {
		// Update button group to show replay is no longer active
		toggleGroup.setReplaying(false);

		// Refresh to update replay metadata shown in dropdown/labels
		refresh();
	}

	@Override
	public Control getControl() {
		return this;
	}

	@Override
	public TestcaseSelectionContext getSelectionContext() {
		return selectionContext;
	}

	@Override
	public void refresh() {
		// Returns early when there is no context or the header is disposed, so listener callbacks
		// that arrive after disposal do nothing.
		if(selectionContext == null || getControl().isDisposed()) {
			return;
		}

		// Without a test case nothing is updated, and the previous labels and menu stay as they
		// were.
		HTTPTestCase testcase = selectionContext.core_data.testcase;
		if(testcase == null) {
			return;
		}

		// Update recording info
		String recordingAge = formatAge(testcase.getStartTime(), false);
		toggleGroup.setRecordingInfo("Original", recordingAge);

		// Check if we're showing a replay
		HTTPTestCaseReplay displayedReplay = selectionContext.getDisplayedReplay();
		// A displayed replay in the context means the replay view is active; otherwise the
		// original recording is shown.
		boolean isReplayView = (displayedReplay != null);

		// The last list entry is treated as the newest. For replays [A, B, C] with none displayed,
		// the label shows C and the menu lists C, B, A.
		List<HTTPTestCaseReplay> replays = testcase.getReplays();

		// Update replay info
		if(isReplayView && displayedReplay != null) {
			// Showing a specific historical replay - show it in the label
			String timestamp = new java.text.SimpleDateFormat("h:mm a M/d/yy").format(displayedReplay.getStartTime());
			String replayAge = formatAge(displayedReplay.getStartTime().getTime(), true);
			String mainText = "Replay: " + timestamp;
			toggleGroup.setReplayInfo(mainText, replayAge);
		} else if(!replays.isEmpty()) {
			// Not viewing a specific replay, but show most recent as an option
			HTTPTestCaseReplay latestReplay = replays.get(replays.size() - 1);
			String timestamp = new java.text.SimpleDateFormat("h:mm a M/d/yy").format(latestReplay.getStartTime());
			String replayAge = formatAge(latestReplay.getStartTime().getTime(), true);
			String mainText = "Replay: " + timestamp;
			toggleGroup.setReplayInfo(mainText, replayAge);
		} else {
			toggleGroup.setReplayInfo("Replay", "No replays yet");
		}

		// This call sets the buttons without notifying view-mode listeners, so a refresh cannot
		// trigger listener work that loops back into another refresh.
		toggleGroup.updateSelectionState(isReplayView);

		// Update replay dropdown menu - clear and re-add all replays
		toggleGroup.clearReplayMenuItems();
		// The replay name serves as both the menu id and the display text, so replays with equal
		// names produce identical ids.
		for(int i= replays.size() - 1; i >= 0; i--) {
			HTTPTestCaseReplay replay= replays.get(i);
			String replayId= replay.getName();
			String timestamp= new java.text.SimpleDateFormat("h:mm a M/d/yy").format(replay.getStartTime());
			toggleGroup.addReplayMenuItem(replayId, replay.getName(), timestamp);
		}

		layout(true, true);
	}

	/**
	 * Formats a timestamp into a human-readable age string.
	 */
	private String formatAge(long timestamp, boolean isReplay) {
		// Non-positive or invalid creation timestamps yield an empty meta line rather than an age.
		if(timestamp <= 0 || !DateUtil.isValidCreationDateForLoadTesterObject(timestamp)) {
			return "";
		}

		try {
			Age age = Age.measureTimeSince(new Date(timestamp));
			List<Age.AgeComponent> values = age.getValues();
			if(!values.isEmpty()) {
				Age.AgeComponent component = values.get(0);
				String ageString;
				// Only the first age component is used. A unit below hours gives "recently", while
				// a first component such as three days gives "Ran 3 days ago" for a replay or
				// "Created 3 days ago" for the recording.
				if(component.getUnit().compareTo(Age.Unit.HOURS) < 0) {
					ageString = "recently";
				} else {
					ageString = component.toString() + " ago";
				}
				return isReplay ? "Ran " + ageString : "Created " + ageString;
			}
		} catch(Exception e) {
			// Any failure while measuring the age yields an empty string instead of propagating.
			return "";
		}

		// Reached only when the age has no components, and then it is treated as recent.
		return isReplay ? "Ran recently" : "Created recently";
	}
}
