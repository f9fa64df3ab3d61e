package com.dalvinia.plugin.wpicore.playback;

import com.gface.date.DatePicker;
import com.gface.date.DateSelectedEvent;
import com.gface.date.DateSelectionListener;
import com.gface.date.HourSelectionCombo;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.Spacer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A general-purpose dialog for asking a user for a time in the future. The
 * dialog assumes it is being called "now", and to choose a certain time. The
 * time chosen cannot be in the past.
 * 
 * Once created, this dialog functions as a container for the <code>_time</code>
 * field. If the OK button is pressed, <code>_time</code> is set to the time
 * selected. If the CANCEL button is pressed, <code>_time</code> is set to
 * <code>0</code>. Thus, with no callback necessary to reference the object, one
 * can use the time once the dialog is done.
 */
public class SelectTimeDialog extends TitleAreaDialog implements DateSelectionListener {
	private long _time;

	private Label _warning_label;

	private Label _minutes_label;

	private Label _hours_label;

	private HourSelectionCombo _hour_chooser;

	private DatePicker _date_chooser;

	public static final String SETTINGS = "dialogs.SelectTimeDialog";

	public static final String SETTING_RESOLUTION = "resolution";

	public static final int SETTING_RESOLUTION_DEFAULT = 15;

	public SelectTimeDialog(Shell shell, long time) {
		super(shell);
		// Starting value for the date and hour widgets; replaced on OK, set to 0 on Cancel.
		_time = time;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(TextFactory.getText("SelectTimeDialog.title"));
		setMessage(TextFactory.getText("SelectTimeDialog.prompt"), IMessageProvider.INFORMATION);
		// Create and set up our widgets in a grid layout
		Composite body = new Composite(parent, SWT.NONE);
		GridData layout_data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		body.setLayoutData(layout_data);
		GridLayout body_layout = new GridLayout(3, false);
		body_layout.horizontalSpacing = 10;
		body.setLayout(body_layout);

		// Both choosers start from this same value.
		Date start_date = new Date(_time);

		_date_chooser = new DatePicker(body, SWT.BORDER, 64);
		// The date picker spans seven rows, beside the time, spacer and duration widgets.
		_date_chooser.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 7));
		_date_chooser.addDateSelectionListener(this);
		_date_chooser.setDate(start_date);
		_date_chooser.setTodayText(TextFactory.getText("Today"));

		Spacer spacer = new Spacer(body, 1, 1);
		spacer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 2, 1));

		Label label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("SelectTimeDialog.time.prompt"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		_hour_chooser = new HourSelectionCombo(body, SWT.BORDER);
		// The hour combo offers times in steps of this many minutes, 15 by default.
		_hour_chooser.setMinuteInterval(getScheduleResolution());
		_hour_chooser.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		_hour_chooser.setDateFormat(DateFormat.getTimeInstance());
		_hour_chooser.addDateSelectionListener(this);
		_hour_chooser.setTime(start_date);

		spacer = new Spacer(body, 1, 1);
		spacer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 2, 1));

		label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("Time_remaining:"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		_hours_label = new Label(body, SWT.NONE);
		_hours_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		_minutes_label = new Label(body, SWT.NONE);
		_minutes_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		_warning_label = new Label(body, SWT.NONE);
		_warning_label.setLayoutData(new GridData(SWT.FILL, SWT.END, true, true, 2, 1));
		_warning_label.setForeground(ColorCache.RED);

		// The value may be negative if the given time is already past.
		updateDurationLabels(_time - System.currentTimeMillis());

		return body;
	}

	private void updateDurationLabels(long duration) {
		// Worked example: 5,400,000 ms gives 1 hour and 30 minutes. Division truncates toward
		// zero, so a negative duration gives negative hours and minutes.
		long hours = duration / (60 * 60 * 1000);
		long minutes = (duration % (60 * 60 * 1000)) / (60 * 1000);
		_hours_label.setText(TextFactory.getText("SelectTimeDialog.label.hours", new Object[] { hours }));
		_minutes_label.setText(TextFactory.getText("SelectTimeDialog.label.minutes", new Object[] { minutes }));
	}

	/**
	 * Calculate a date using whichever hours and minutes the user has chosen.
	 * Implementing code should check for a date in the future by handling
	 * <code>dateSelected(DateSelectedEvent)</code>, or via the OK button.
	 * 
	 * @return The date chosen
	 */
	private Date getSelectedTime() {
		// Combines the picked day with the picked time of day.
		Date day = _date_chooser.getDate();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(day);
		// HOUR is the 12-hour field, so AM with HOUR 0 puts the calendar at midnight.
		calendar.set(Calendar.AM_PM, Calendar.AM);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The hour chooser supplies minutes since midnight; for example, 570 gives 9:30.
		return new Date(calendar.getTimeInMillis() + _hour_chooser.getMinutes() * 60 * 1000);
	}

	public long getTime() {
		return _time;
	}

	public boolean dialogAccepted() {
		// A time of 0 is what cancelPressed stores, so it counts as not accepted.
		if (_time == 0) {
			return false;
		}
		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Apply the same past-time check to the starting value once the OK button exists.
		dateSelected(null);
	}

	/**
	 * It will not be possible to accept a time in the past, so we can rely on
	 * this routine to always set _time to a reasonable value
	 */
	@Override
	protected void okPressed() {
		_time = getSelectedTime().getTime();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		_time = 0;
		super.cancelPressed();
	}

	public static int getScheduleResolution() {
		int resolution;
		try {
			// A missing or unparsable setting throws NumberFormatException and falls back to the
			// default.
			resolution = WpiCore.getDefault().getSettings(SETTINGS).getInt(SETTING_RESOLUTION);
		} catch (NumberFormatException e) {
			resolution = SETTING_RESOLUTION_DEFAULT;
		}
		return resolution;
	}

	public void dateSelected(DateSelectedEvent e) {
		Date event_time = getSelectedTime();
		long now = System.currentTimeMillis();
		// OK is enabled only for a time strictly after now; otherwise it is disabled and the
		// warning is shown.
		if (event_time.after(new Date(now))) {
			getButton(IDialogConstants.OK_ID).setEnabled(true);
			_warning_label.setText("");
		} else {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			_warning_label.setText(TextFactory.getText("SelectTimeDialog.warning.past"));
		}
		// The remaining duration is shown even when it is negative.
		updateDurationLabels(event_time.getTime() - now);
	}
}
