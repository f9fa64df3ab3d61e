// Stand-in for the GFace date picker (com.gface.date, not served by a registry): only the members this plug-in calls.
package com.gface.date;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A read-only combo of the times of one day, every few minutes from midnight, shown with a date
 * format. Each pick tells the listeners.
 */
public class HourSelectionCombo extends Composite {

	private static final int MINUTES_PER_DAY = 24 * 60;

	public HourSelectionCombo(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new org.eclipse.swt.layout.FillLayout());
		_combo = new Combo(this, SWT.READ_ONLY | (style & SWT.BORDER));
		_combo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				DateSelectedEvent selected = new DateSelectedEvent(HourSelectionCombo.this);
				for (DateSelectionListener listener : _listeners) {
					listener.dateSelected(selected);
				}
			}
		});
		fill();
	}

	/**
	 * The step between two offered times; the selection moves to the nearest time not before it.
	 */
	public void setMinuteInterval(int minutes) {
		int selected = getMinutes();
		_interval = Math.max(1, Math.min(minutes, MINUTES_PER_DAY));
		fill();
		select(selected);
	}

	public void setDateFormat(DateFormat format) {
		int selected = getMinutes();
		_format = format;
		fill();
		select(selected);
	}

	/**
	 * Selects the first offered time not before the time of day of the date (the last one of the
	 * day when none is); listeners are not told.
	 */
	public void setTime(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
				+ (calendar.get(Calendar.SECOND) > 0 || calendar.get(Calendar.MILLISECOND) > 0 ? 1 : 0);
		select(minutes);
	}

	/**
	 * The selected time as minutes since midnight.
	 */
	public int getMinutes() {
		int index = _combo.getSelectionIndex();
		return index < 0 ? 0 : index * _interval;
	}

	public void addDateSelectionListener(DateSelectionListener listener) {
		_listeners.add(listener);
	}

	private void select(int minutes) {
		int index = (minutes + _interval - 1) / _interval;
		_combo.select(Math.min(index, _combo.getItemCount() - 1));
	}

	private void fill() {
		_combo.removeAll();
		for (int minutes = 0; minutes < MINUTES_PER_DAY; minutes += _interval) {
			_combo.add(_format.format(timeOfToday(minutes)));
		}
	}

	private static Date timeOfToday(int minutes) {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MINUTE, minutes);
		return calendar.getTime();
	}

	private final Combo _combo;
	private final ListenerList<DateSelectionListener> _listeners = new ListenerList<DateSelectionListener>();
	private int _interval = 60;
	private DateFormat _format = DateFormat.getTimeInstance(DateFormat.SHORT);
}
