/*
 * Builds the control bar shown while a load test runs: a LoadTestControlPanel, three columns for
 * the current step, the next step and the time left in the current step, and a TestPlanBasePanel
 * that edits the plan in flight. addHooks registers a listener on the active
 * SteppedLiveTestPlanHarness, and its step events are queued onto the UI thread and written into
 * the labels. Edits made in the base panel flow the other way: the plan is rebuilt, pushed into
 * the harness and then passed on to the caller's EditPanelUser. The fonts and colors created here
 * are freed when the root composite is disposed.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ILiveTestPlanListener;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.loadtest.EditPanelUser;
import com.dalvinia.plugin.wpicore.editors.loadtest.TestPlanBasePanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class InflightTestPlanEditor {

	/**
	 * Removed from the localized headings, which are then upper-cased, so a text such as "Next
	 * step:" is shown as "NEXT STEP".
	 */
	private static final String SEPERATOR_TOKEN = ":";

	/**
	 * Value labels filled by the harness listener; they start empty and stay empty if no harness
	 * is active when the bar is built.
	 */
	private Label _current_step_description;
	private Label _step_timing_description;
	private Label _next_step_description;
	private TestPlanBasePanel _base_panel;
	private Composite _root_control;

	/**
	 * Receives every base panel event, but only after the edited plan has been pushed into the
	 * harness.
	 */
	private EditPanelUser _user;

	/**
	 * Created in createControl and released by the root's dispose listener, not by the labels that
	 * use them.
	 */
	private Font _labelFont;
	private Font _valueFont;
	private Color _bgColor;
	private Color _labelGrayColor;
	private Color _valueBlackColor;
 
	public InflightTestPlanEditor(Composite parent, EditPanelUser user) {
		createControl(parent);
		_user = user;
	}

	public Control createControl(Composite parent) {
		_root_control = new Composite(parent, SWT.NONE);
		// The control panel, the step columns wrapper and the base panel are the only direct
		// children, so they sit side by side in one row of this eight-column grid.
		_root_control.setLayout(new GridLayout(8, false));

		_bgColor = new Color(_root_control.getDisplay(), LiveMonitorColors.CONTROL_BAR_BG);
		_root_control.setBackground(_bgColor);

		new LoadTestControlPanel(false).createControl(_root_control).setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Heading font is the parent's font data made bold at 9 points; the value font below uses
		// 12 points, so values stand out over their headings.
		FontData[] labelFontData = parent.getFont().getFontData();
		for (FontData fd : labelFontData) {
			fd.setStyle(SWT.BOLD);
			fd.setHeight(9);
		}
		_labelFont = new Font(_root_control.getDisplay(), labelFontData);

		FontData[] valueFontData = parent.getFont().getFontData();
		for (FontData fd : valueFontData) {
			fd.setStyle(SWT.BOLD);
			fd.setHeight(12);
		}
		_valueFont = new Font(_root_control.getDisplay(), valueFontData);

		// Mid gray for headings and near-black for values; like the fonts, these SWT colors hold
		// OS resources and need explicit disposal.
		_labelGrayColor = new Color(_root_control.getDisplay(), 0x88, 0x88, 0x88);
		_valueBlackColor = new Color(_root_control.getDisplay(), 0x33, 0x33, 0x33);

		// Wrapping composite for the three columns
		Composite stepSectionsWrapper = new Composite(_root_control, SWT.NONE);
		stepSectionsWrapper.setBackground(_bgColor);
		// Grabbing the spare width here pushes the base panel to the right end of the bar while
		// the columns stay left-aligned.
		stepSectionsWrapper.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		GridLayout wrapperLayout = new GridLayout(3, false);
		wrapperLayout.horizontalSpacing = 20;
		stepSectionsWrapper.setLayout(wrapperLayout);

		// Column 1: CURRENT STEP
		Composite currentStepContainer = new Composite(stepSectionsWrapper, SWT.NONE);
		currentStepContainer.setBackground(_bgColor);
		currentStepContainer.setLayout(new GridLayout(1, false));
		currentStepContainer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Label currentStepLabel = new Label(currentStepContainer, SWT.NONE);
		currentStepLabel.setText(TextFactory.getText("InflightTestPlanEditor.current_step").replace(SEPERATOR_TOKEN, "").toUpperCase());
		currentStepLabel.setFont(_labelFont);
		currentStepLabel.setForeground(_labelGrayColor);
		currentStepLabel.setBackground(_bgColor);
		currentStepLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_current_step_description = new Label(currentStepContainer, SWT.NONE);
		_current_step_description.setText(""); //$NON-NLS-1$
		_current_step_description.setFont(_valueFont);
		_current_step_description.setForeground(_valueBlackColor);
		_current_step_description.setBackground(_bgColor);
		_current_step_description.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Column 2: NEXT STEP
		Composite nextStepContainer = new Composite(stepSectionsWrapper, SWT.NONE);
		nextStepContainer.setBackground(_bgColor);
		nextStepContainer.setLayout(new GridLayout(1, false));
		nextStepContainer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Label nextStepLabel = new Label(nextStepContainer, SWT.NONE);
		nextStepLabel.setText(TextFactory.getText("InflightTestPlanEditor.next_step").replace(SEPERATOR_TOKEN, "").toUpperCase());
		nextStepLabel.setFont(_labelFont);
		nextStepLabel.setForeground(_labelGrayColor);
		nextStepLabel.setBackground(_bgColor);
		nextStepLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_next_step_description = new Label(nextStepContainer, SWT.NONE);
		_next_step_description.setText(""); //$NON-NLS-1$
		_next_step_description.setFont(_valueFont);
		_next_step_description.setForeground(_valueBlackColor);
		_next_step_description.setBackground(_bgColor);
		_next_step_description.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Column 3: STEP TIMING
		Composite stepTimingContainer = new Composite(stepSectionsWrapper, SWT.NONE);
		stepTimingContainer.setBackground(_bgColor);
		stepTimingContainer.setLayout(new GridLayout(1, false));
		stepTimingContainer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Label stepTimingLabel = new Label(stepTimingContainer, SWT.NONE);
		stepTimingLabel.setText(TextFactory.getText("InflightTestPlanEditor.step_timing").replace(SEPERATOR_TOKEN, "").toUpperCase());
		stepTimingLabel.setFont(_labelFont);
		stepTimingLabel.setForeground(_labelGrayColor);
		stepTimingLabel.setBackground(_bgColor);
		stepTimingLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_step_timing_description = new Label(stepTimingContainer, SWT.NONE);
		// Shows the time left in the current step, or "..." during its last second.
		_step_timing_description.setText(""); //$NON-NLS-1$
		_step_timing_description.setFont(_valueFont);
		_step_timing_description.setForeground(_valueBlackColor);
		_step_timing_description.setBackground(_bgColor);
		_step_timing_description.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// The SIMPLE style panel reports edits through the EditPanelUser built below, which
		// forwards them to the harness.
		_base_panel = new TestPlanBasePanel(_root_control, createEditPanelUser(), TestPlanBasePanel.Style.SIMPLE);
		// Gives the panel an initial in-flight status so it has a value before the first step
		// event arrives.
		_base_panel.setInflightStatus(1L, 1L);
		_base_panel.getControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// SWT fonts and colors are not freed along with the widgets that use them, so all five are
		// released here; the isDisposed checks make a repeated call harmless.
		_root_control.addDisposeListener(e -> {
			if (_labelFont != null && !_labelFont.isDisposed()) {
				_labelFont.dispose();
			}
			if (_valueFont != null && !_valueFont.isDisposed()) {
				_valueFont.dispose();
			}
			if (_bgColor != null && !_bgColor.isDisposed()) {
				_bgColor.dispose();
			}
			if (_labelGrayColor != null && !_labelGrayColor.isDisposed()) {
				_labelGrayColor.dispose();
			}
			if (_valueBlackColor != null && !_valueBlackColor.isDisposed()) {
				_valueBlackColor.dispose();
			}
		});

		// Called last because the listener writes to the labels and the base panel, which must
		// already exist.
		addHooks();

		return getControl();
	}

	public Control getControl() {
		return _root_control;
	}

	private EditPanelUser createEditPanelUser() {

		return new EditPanelUser() {
			@Override
			public boolean isModifiable() {
				return true;
			}

			@Override
			public boolean hasLegacyHostnameRedirect() {
				return false;
			}

			@Override
			public void handleEvent(EditPanelUser.EventSource src) {

				// Assumes the active plan is a SteppedLiveTestPlanHarness; when none is active the
				// edit reaches no harness but is still forwarded to _user.
				SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness) LoadtestController.getInstance().getActiveTestPlan();

				if (harness != null) {
					// The harness gets the plan built from the panel's current contents and, as a
					// source factory hint, the panel's plan object itself.
					harness.setTestPlan(_base_panel.createTestPlan().createTestPlan());
					harness.setSourceFactoryHint(_base_panel.createTestPlan());
				}

				_user.handleEvent(src);

			}

		};
	}
	
	private void addHooks() {

		SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness) LoadtestController.getInstance().getActiveTestPlan();

		// Without an active harness no listener is added and no profile is loaded, so the step
		// labels stay empty.
		if (harness == null) {
			return;
		}

		// The base panel starts from the load profile of the running test result.
		_base_panel.setProfile(LoadtestController.getInstance().getTestResult().getLoadProfile());
		harness.addListener(new ILiveTestPlanListener() {

			public void testPlanStepProgress(ILiveTestPlanListener.EventType type, IHumanReadableTestPlanStep step) {

				// Checked before asyncExec because getDisplay on a disposed widget throws.
				if (_root_control.isDisposed()) {
					return;
				}

				// SWT widgets may only be touched on the UI thread, so the update is queued there,
				// and the calling thread does not wait for it.
				_root_control.getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {

						// Checked again because the bar may be disposed between queuing and
						// running.
						if (_root_control.isDisposed()) {
							return;
						}

						if (type == ILiveTestPlanListener.EventType.STEP_IN_PROGRESS) {

							// Passes the elapsed test time in milliseconds and the step's user
							// level; only in-progress steps update it.
							_base_panel.setInflightStatus(
						            System.currentTimeMillis() - LoadtestController.getInstance().getStartTime(),
						            step.getUserLevel());
						}

						switch (type) {
						case STEP_IN_PROGRESS:
				
							setTextAndTooltip(_current_step_description, step.getName());

							// Step start is relative to the test start, so adding the test start
							// and subtracting now leaves the milliseconds remaining. For example,
							// a step starting at 60000 with duration 30000, seen 75000 ms into the
							// test, gives 90000 - 75000 = 15000.
							long ends_at = step.getStartTimeMillis() + step.getDurationMillis();
							ends_at += LoadtestController.getInstance().getStartTime() - System.currentTimeMillis();

							//don't show if we are at the end of the step
							if (ends_at < 1000L) {
								setTextAndTooltip(_step_timing_description, "..."); //$NON-NLS-1$
							} else {
								setTextAndTooltip(_step_timing_description, DateUtil.toDurationString(ends_at, 1));

							}
							break;
						// Upcoming steps change only the next-step label; all other event types
						// are ignored.
						case STEP_UPCOMMING:
							setTextAndTooltip(_next_step_description, step.getName());
							break;
						default:
							break;
						}
					}
				});
			}
		});

	}
	
	private void setTextAndTooltip(Label l, String s) {
		l.setText(s);
		l.setToolTipText(s);
		if (_root_control != null && !_root_control.isDisposed()) {
			// layout(true, true) recomputes the sizes of all descendants, so each column resizes
			// to fit its new text.
			_root_control.layout(true, true);
		}
	}
	
	
}
