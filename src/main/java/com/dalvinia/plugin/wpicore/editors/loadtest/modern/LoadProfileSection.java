package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.dalvinia.plugin.wpicore.editors.loadtest.TestPlanBasePanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * LoadProfileSection - Styled section with profile configuration rows.
 *
 * <h2>Layout</h2>
 * Extends StyledSection with three rows:
 * <ol>
 *   <li>Ramp Pattern - Clickable row showing "2 → 25 users"</li>
 *   <li>Plan Duration - Editable input showing "05:00"</li>
 *   <li>Peak Users - Editable input showing "25"</li>
 * </ol>
 *
 * <h2>Features</h2>
 * <ul>
 *   <li>Ramp Pattern row activates the test plan editor</li>
 *   <li>Duration row notifies the listener of duration changes</li>
 *   <li>Peak Users row notifies the listener of peak user changes</li>
 * </ul>
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * LoadProfileSection section = new LoadProfileSection(parent, testPlanPanel);
 * section.setProfile(profile);
 * section.setProfileChangeListener(listener);
 * }</pre>
 *
 * @see StyledSection - Parent container
 * @see ClickableValueRow - Ramp Pattern row
 * @see InlineEditRow - Duration and Peak Users rows
 */
public class LoadProfileSection extends StyledSection {

	// ============================================
	// Interface: Profile change listener
	// ============================================
	public interface ProfileChangeListener {
		/**
		 * durationChanged and peakUsersChanged are only called with positive values; zero, blank
		 * and unparsable input never reach the listener.
		 */
		void durationChanged(long durationMillis);
		void peakUsersChanged(int peakUsers);
		void rampPatternClicked();
	}

	// ============================================
	// State
	// ============================================
	private TestPlanBasePanel _testPlanPanel;
	private LoadProfile _profile;
	private ProfileChangeListener _listener;
	/**
	 * While true, modify events from setProfile's own setValue calls are dropped so they are not
	 * reported back as user edits.
	 */
	private boolean _suppressEvents = false;  // Prevent loops during updates

	// ============================================
	// Child Components
	// ============================================
	private final ClickableValueRow _rampPatternRow;
	private final InlineEditRow _durationRow;
	private final InlineEditRow _peakUsersRow;

	/**
	 * Create a LoadProfileSection component.
	 *
	 * @param parent the parent composite
	 * @param testPlanPanel the parent TestPlanBasePanel (for activateEditor())
	 */
	public LoadProfileSection(final Composite parent, final TestPlanBasePanel testPlanPanel) {
		super(parent, "Load Profile");

		_testPlanPanel = testPlanPanel;

		// Get content area (from StyledSection)
		final Composite content = getContentArea();
		final GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginWidth = 0;
		contentLayout.marginHeight = 0;
		// Rows carry their own margins, so the stack adds no spacing between them.
		contentLayout.verticalSpacing = 0;  // Rows handle their own spacing
		content.setLayout(contentLayout);

		// ========================================
		// Row 1: Ramp Pattern (clickable)
		// ========================================
		_rampPatternRow = new ClickableValueRow(content, "Ramp Pattern");
		_rampPatternRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The editor is activated first, then the listener is told. Either step is skipped when
		// its target is null.
		_rampPatternRow.setClickAction(() -> {
			// Activate the test plan editor
			if (_testPlanPanel != null) {
				_testPlanPanel.activateEditor();
			}
			// Notify listener
			if (_listener != null) {
				_listener.rampPatternClicked();
			}
		});

		// ========================================
		// Row 2: Duration (editable input)
		// ========================================
		_durationRow = new InlineEditRow(content, "Plan Duration", 70);  // 70px input
		_durationRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		_durationRow.setToolTipText("Duration in MM:SS format");
		_durationRow.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				if (_suppressEvents) {
					return;
				}
				parseDurationAndNotify();
			}
		});

		// ========================================
		// Row 3: Peak Users (editable input)
		// ========================================
		_peakUsersRow = new InlineEditRow(content, "Peak Users", 70);  // 70px input
		_peakUsersRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		_peakUsersRow.setToolTipText("Maximum number of virtual users");
		_peakUsersRow.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(final VerifyEvent e) {
				// Allow only digits
				final String text = e.text;
				// e.text is only the inserted text, so a deletion has empty text and is allowed. A
				// paste such as "12a" is rejected as a whole.
				for (int i = 0; i < text.length(); i++) {
					final char c = text.charAt(i);
					if (!Character.isDigit(c)) {
						e.doit = false;
						return;
					}
				}
			}
		});
		_peakUsersRow.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				if (_suppressEvents) {
					return;
				}
				parsePeakUsersAndNotify();
			}
		});
	}

	/**
	 * Set the load profile and populate all rows.
	 *
	 * @param profile the LoadProfile to display
	 */
	public void setProfile(final LoadProfile profile) {
		_profile = profile;
		// The finally block clears the flag on every exit, including the early return for a null
		// profile.
		_suppressEvents = true;

		try {
			if (profile == null) {
				// A null profile blanks the edit rows; setValue turns "" into empty fields without
				// notifying.
				_rampPatternRow.setValue("--");
				_durationRow.setValue("");
				_peakUsersRow.setValue("");
				return;
			}

			// Row 1: Ramp Pattern (from TestPlan)
			final ISteppedTestPlanFactory testPlan = profile.getTestPlan();
			if (testPlan != null) {
				final long startUsers = testPlan.getStartingUsersHint();
				// The end of the ramp is the estimated maximum, the same number shown in Peak
				// Users.
				final long endUsers = profile.getEstimatedMaxUsers();
				_rampPatternRow.setValue(startUsers + " \u2192 " + endUsers + " users");
			} else {
				_rampPatternRow.setValue("--");
			}

			// Row 2: Duration (MM:SS format)
			final long durationMillis = profile.getTotalDuration();
			// Integer division truncates, so 305999 ms gives 305 s and "05:05". Minutes are not
			// capped, so 6000000 ms shows "100:00".
			final long durationSeconds = durationMillis / 1000;
			final long minutes = durationSeconds / 60;
			final long seconds = durationSeconds % 60;
			_durationRow.setValue(String.format("%02d:%02d", minutes, seconds));

			// Row 3: Peak Users
			final long peakUsers = profile.getEstimatedMaxUsers();
			_peakUsersRow.setValue(String.valueOf(peakUsers));

		} finally {
			_suppressEvents = false;
		}
	}

	/**
	 * Parse duration from "MM:SS" format and notify listener.
	 */
	private void parseDurationAndNotify() {
		// Empty or blank text is ignored, so clearing the field never notifies.
		final String text = _durationRow.getValue().trim();
		if (text.isEmpty()) {
			return;
		}

		try {
			// Parse MM:SS format
			long durationMillis = 0;
			if (text.contains(":")) {
				// String.split drops trailing empty parts, so "5:" gives one part and "1:2:3"
				// gives three. In both cases millis stay 0 and nothing is reported.
				final String[] parts = text.split(":");
				if (parts.length == 2) {
					final int minutes = Integer.parseInt(parts[0].trim());

					final int seconds = Integer.parseInt(parts[1].trim());
					if (seconds < 0 || seconds > 59) {
						return;
					}

					if (minutes < 0) {
						return;
					}

					// The 60L promotes the math to long before multiplying, so "05:30" gives
					// (5*60+30)*1000 = 330000.
					durationMillis = (minutes * 60L + seconds) * 1000L;
				}
			} else {
				// Fallback: treat as seconds
				final int seconds = Integer.parseInt(text);
				// Text without a colon is read as plain seconds, so "90" gives 90000 ms.
				if (seconds < 0) {
					return;
				}

				durationMillis = seconds * 1000L;
			}

			// "00:00" and "0" give 0 and are never reported.
			if (durationMillis > 0 && _listener != null) {
				_listener.durationChanged(durationMillis);
			}

		} catch (final NumberFormatException e) {
			// Invalid input - ignore

		}
	}

	/**
	 * Parse peak users from text and notify listener.
	 */
	private void parsePeakUsersAndNotify() {
		final String text = _peakUsersRow.getValue().trim();
		if (text.isEmpty()) {
			return;
		}

		try {
			// A value beyond int range throws NumberFormatException and is dropped like any other
			// bad input.
			final int peakUsers = Integer.parseInt(text);
			if (peakUsers > 0 && _listener != null) {
				_listener.peakUsersChanged(peakUsers);
			}
		} catch (final NumberFormatException e) {
			// Invalid input - ignore

		}
	}

	/**
	 * Set the profile change listener.
	 *
	 * @param listener the listener to set
	 */
	public void setProfileChangeListener(final ProfileChangeListener listener) {
		_listener = listener;
	}

	/**
	 * Set editable state for all editable rows.
	 *
	 * @param editable true to enable editing, false for read-only inputs
	 */
	public void setEditable(final boolean editable) {
		// Only the two input rows change; the ramp row keeps responding to clicks.
		_durationRow.setEditable(editable);
		_peakUsersRow.setEditable(editable);
		// _rampPatternRow stays clickable
	}

	/**
	 * Refresh the Ramp Pattern row from the current profile.
	 */
	public void refreshRampPattern() {
		// Early return if no profile or row is disposed
		if (_profile == null || _rampPatternRow.isDisposed()) {
			return;
		}

		// This rebuilds the same ramp text as setProfile but leaves the edit rows alone, so text
		// being typed is not overwritten.
		final ISteppedTestPlanFactory testPlan = _profile.getTestPlan();
		if (testPlan != null) {
			final long startUsers = testPlan.getStartingUsersHint();
			final long endUsers = _profile.getEstimatedMaxUsers();
			_rampPatternRow.setValue(startUsers + " \u2192 " + endUsers + " users");
		} else {
			_rampPatternRow.setValue("--");
		}
	}

	/**
	 * Refresh all fields from the current profile.
	 */
	public void refreshAllFields() {
		if (_profile != null) {
			// This re-runs setProfile, which overwrites whatever is in the edit rows and does not
			// notify the listener.
			setProfile(_profile);
		}
	}
}
