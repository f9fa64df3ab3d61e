/*
 * Shows a command's name with a chosen start time, counts down to that time, and then runs the
 * command unattended. createDialogArea builds the widgets and calls setFieldSettings, which picks
 * an initial time from stored settings and passes it to setStartTime. From there handleTimeUpdate
 * refreshes the remaining-time label and rearms a Timer whose timeElapsed callback calls
 * handleTimeUpdate again, so the countdown drives itself until the time passes and startCommand
 * fires. The clock button opens a SelectTimeDialog to replace the time and store it. The labels
 * must exist before setStartTime runs, since it writes to them.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.Timer;
import com.webperfcenter.util.TimerListener;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A dialog to pick a time, and schedule the execution of a command at that
 * time. It shows the time remaining, and runs the command unattended once
 * that time is reached. Only a Cancel button is offered.
 */
public class ScheduledCommandDialog extends TitleAreaDialog implements
		SelectionListener, TimerListener {
	/**
	 * Command run by startCommand; its name is the only text shown in the operation group.
	 */
	private final SchedulableCommand _command;

	private Label _start_time_label;

	/**
	 * Target time in epoch milliseconds; handleTimeUpdate compares it with the current clock on
	 * each tick.
	 */
	private long _start_time;

	private ToolItem _set_time_button;

	public static final String SETTINGS = "dialog.ScheduledCommandDialog";

	public static final String SETTING_LAST_TIME = "time";

	public static final String SETTING_LAST_DURATION = "duration";

	private Label _remaining_label;

	/**
	 * Non-null only while a countdown tick is armed; setTimer and killTimer are the only places
	 * that replace it.
	 */
	private Timer _timer;

	public ScheduledCommandDialog(Shell shell, SchedulableCommand command) {
		super(shell);
		_command = command;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Cancel is passed as the default button, so pressing Enter cancels the wait.
		super.createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(TextFactory.getText("ScheduledCommandDialog.title"));
		setMessage(TextFactory.getText("ScheduledCommandDialog.prompt"), IMessageProvider.INFORMATION);

		// A single area to hold our settings
		Composite body = new Composite(parent, SWT.NONE);
		GridData layout_data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		body.setLayoutData(layout_data);
		FillLayout body_layout = new FillLayout(SWT.VERTICAL);
		body_layout.marginHeight = 5;
		body_layout.spacing = 5;
		body_layout.marginWidth = 5;
		body.setLayout(body_layout);
		// -------- Operation to schedule --------
		Group group1 = new Group(body, SWT.SHADOW_ETCHED_IN);
		group1.setText(TextFactory.getText("ScheduledCommandDialog.operation"));
		group1.setLayout(new CenterLayout(true));
		Label label = new Label(group1, SWT.CENTER);
		label.setText(_command.getName());
		// -------- Time fields --------
		Group group2 = new Group(body, SWT.SHADOW_ETCHED_IN);
		group2.setText(TextFactory.getText("ScheduledCommandDialog.time"));
		group2.setLayout(new FillLayout());
		Composite time_area = new Composite(group2, SWT.NONE);
		time_area.setLayout(new GridLayout(4, false));
		label = new Label(time_area, SWT.NONE);
		label.setText(TextFactory.getText("ScheduledCommandDialog.time.prompt"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1));
		Spacer spacer = new Spacer(time_area, 1, 1);
		spacer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		_start_time_label = new Label(time_area, SWT.BORDER | SWT.CENTER);
		GridData time_layout_data = new GridData(SWT.FILL, SWT.FILL, false, false);
		time_layout_data.widthHint = 150;
		_start_time_label.setLayoutData(time_layout_data);
		ToolBar toolbar = new ToolBar(time_area, SWT.FLAT | SWT.HORIZONTAL);
		toolbar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		_set_time_button = new ToolItem(toolbar, SWT.BORDER | SWT.PUSH);
		_set_time_button.setImage(WPImageCache.getInstance().getImage("icons", "clock.gif"));
		_set_time_button.setToolTipText(TextFactory.getText("ScheduledCommandDialog.button.tooltip"));
		_set_time_button.addSelectionListener(this);
		spacer = new Spacer(time_area, 1, 1);
		spacer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		_remaining_label = new Label(time_area, SWT.NONE);
		_remaining_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		// -------- Start this dialog --------
		setFieldSettings();

		return body;
	}

	private void setFieldSettings() {
		// A missing or non-numeric stored value makes getLong throw NumberFormatException, which
		// is read as 0 and so falls through to the next choice.
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
		long last_time;
		try {
			last_time = settings.getLong(SETTING_LAST_TIME);
		} catch (NumberFormatException e) {
			last_time = 0;
		}
		long last_duration;
		try {
			last_duration = settings.getLong(SETTING_LAST_DURATION);
		} catch (NumberFormatException e) {
			last_duration = 0;
		}
		long now = System.currentTimeMillis();
		// A stored absolute time is reused only if it is still more than a minute ahead; otherwise
		// the stored lead time is reapplied from now, e.g. a saved duration of 1,800,000 ms gives
		// now plus 30 minutes.
		if (last_time > now + 60 * 1000) {
			setStartTime(last_time);
		} else if (last_duration > 0) {
			setStartTime(now + last_duration);
		} else {
			// Default time is 1 hour from now
			setStartTime(now + 60 * 60 * 1000);
		}
	}

	private void setStartTime(long time) {
		_start_time = time;
		_start_time_label.setText(DateFormat.getDateTimeInstance().format(new Date(_start_time)));
		handleTimeUpdate();
	}

	private void handleTimeUpdate() {
		// Worked example: 5,430,000 ms left gives hours 1, minutes 30, seconds 30, so the hours
		// text is shown and the next tick comes in one minute; 200,000 ms gives 0, 3, 20, so the
		// minutes text shows 4 and the timer is set to 20,000 ms.
		long duration = _start_time - System.currentTimeMillis();
		if (duration > 0) {
			long hours = duration / (60 * 60 * 1000);
			long minutes = (duration % (60 * 60 * 1000)) / (60 * 1000);
			long seconds = (duration % (60 * 1000)) / (1000);
			String label;
			if (hours >= 1) {
				label = TextFactory.getText("ScheduledCommandDialog.remaining.hours",
						new Object[] { hours, minutes });
			} else if (minutes >= 1) {
				// The minute count shown is one more than the whole minutes left, so 3 min 20 s
				// displays as 4.
				label = TextFactory.getText("ScheduledCommandDialog.remaining.minutes",
						new Object[] { minutes + 1 });
			} else {
				label = TextFactory.getText("ScheduledCommandDialog.remaining.seconds",
						new Object[] { minutes * 60 + seconds });
			}
			AsyncUpdater.getInstance().updateLabel(_remaining_label, label);
			// These branches only choose the next tick delay; setTimer keeps a running timer when
			// the delay is unchanged, so repeated calls with the same delay do not restart it.
			if (hours == 0 && minutes <= 2) {
				// Update time counter each second up to three minutes from now
				setTimer(1000);
			} else if (hours == 0 && minutes == 3) {
				// Tick at the next whole minute
				setTimer(seconds * 1000);
			} else {
				// Otherwise, tick each minute.
				setTimer(1000 * 60);
			}
		} else {
			// Reached when the target is not in the future, either on a tick or when setStartTime
			// is given such a time, and the run is marked unattended.
			startCommand(true);
		}
	}

	private void saveFieldSettings() {
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
		settings.put(SETTING_LAST_TIME, _start_time);
		// The duration is measured at save time, so setFieldSettings can later offer the same lead
		// time once the absolute time has gone stale.
		settings.put(SETTING_LAST_DURATION, _start_time - System.currentTimeMillis());
	}

	/**
	 * The OK button is pressed. Run the command, now, without a timer.
	 */
	@Override
	protected void okPressed() {
		// Passes false for an attended run, unlike the timer path in handleTimeUpdate.
		startCommand(false);
	}

	@Override
	public boolean close() {
		boolean closed = super.close();
		// The timer is stopped here only when the dialog ends with the Cancel code; startCommand
		// stops it itself before closing.
		if (closed && getReturnCode() == CANCEL) {
			killTimer();
		}
		return closed;
	}

	private void startCommand(boolean unattended) {
		// Stopping the timer first keeps a pending tick from calling handleTimeUpdate, and so
		// startCommand, a second time.
		killTimer();
		// The command is queued on the display thread with asyncExec rather than called directly,
		// so it runs in a later pass of the event loop, after this method returns.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				_command.run(unattended);
			}
		});
		AsyncUpdater.getInstance().closeDialog(this);
	}

	private void setTimer(long milliseconds) {
		// A timer with a different delay is discarded and rebuilt, because the delay is only set
		// when a Timer is created.
		if (_timer != null && _timer.getDelay() != milliseconds) {
			killTimer();
		}
		if (_timer == null) {
			_timer = new Timer();
			_timer.setDelay(milliseconds);
			_timer.setListener(this);
			_timer.start();
		}
	}

	private void killTimer() {
		if (_timer != null) {
			// The listener is removed before stopping, detaching this dialog from the timer before
			// the reference is dropped.
			_timer.setListener(null);
			_timer.stopTimer();
			_timer = null;
		}
	}

	/*
	 * SelectionListener
	 */

	/**
	 * From SelectionListener, unused
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * From SelectionListener, to handle request to change time
	 */
	public void widgetSelected(SelectionEvent e) {
		SelectTimeDialog dialog = new SelectTimeDialog(getShell(), _start_time);
		dialog.open();
		// SelectTimeDialog sets its time to 0 on Cancel, which dialogAccepted reports as false,
		// leaving the current time and stored settings untouched.
		if (dialog.dialogAccepted()) {
			setStartTime(dialog.getTime());
			saveFieldSettings();
		}
	}

	/*
	 * TimerListener
	 */

	/**
	 * From TimerListener, to update the waiting time counter and set the
	 * timer for the next appropriate interval.
	 */
	public void timeElapsed(Timer timer) {
		// Each tick recomputes the remaining time from the clock rather than counting ticks, so a
		// late tick does not shift the shown time.
		handleTimeUpdate();
	}
}
