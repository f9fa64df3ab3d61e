// Stand-in for the GFace date picker (com.gface.date, not served by a registry): only the members this plug-in calls.
package com.gface.date;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A month calendar to pick a day, with a button that goes to today. Each pick tells the
 * listeners.
 */
public class DatePicker extends Composite {

	/**
	 * The third argument carries the original picker's option flags; the SWT calendar this
	 * stand-in shows has none, so it is not used.
	 */
	public DatePicker(Composite parent, int style, int picker_options) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		_calendar = new DateTime(this, SWT.CALENDAR);
		_calendar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_calendar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				fireDateSelected();
			}
		});
		_today = new Button(this, SWT.PUSH);
		_today.setText("Today");
		_today.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		_today.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				setDate(new Date());
				fireDateSelected();
			}
		});
	}

	/**
	 * The picked day, at midnight.
	 */
	public Date getDate() {
		return new GregorianCalendar(_calendar.getYear(), _calendar.getMonth(), _calendar.getDay()).getTime();
	}

	/**
	 * Shows the day of the date; listeners are not told.
	 */
	public void setDate(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		_calendar.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	public void setTodayText(String text) {
		_today.setText(text);
		layout(true);
	}

	public void addDateSelectionListener(DateSelectionListener listener) {
		_listeners.add(listener);
	}

	private void fireDateSelected() {
		DateSelectedEvent event = new DateSelectedEvent(this);
		for (DateSelectionListener listener : _listeners) {
			listener.dateSelected(event);
		}
	}

	private final DateTime _calendar;
	private final Button _today;
	private final ListenerList<DateSelectionListener> _listeners = new ListenerList<DateSelectionListener>();
}
