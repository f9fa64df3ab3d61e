/*
 * Edits a duration as two spinners, minutes and seconds, each in a bordered white box with its
 * caption below it. createControl must run before setValue, getControl or getValueInMilliseconds,
 * because it creates the spinners and the container. Any change to either spinner recomputes the
 * total in milliseconds and passes a Duration to the listener. FACTORY adapts a Modification
 * listener through Modifications.singleton.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.util.HumanReadableDuration;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class MultiUnitDurationEditor implements Editor<Duration> {

	/**
	 * Null until createControl runs.
	 */
	private Spinner _minutes, _seconds;
	private Composite _control;
	private ChangeListener<Duration> _listener;

	public MultiUnitDurationEditor(ChangeListener<Duration> listener) {
		_listener = listener;
	}
	
	@Override
	public void setValue(Duration value) {
		// Rounds to whole seconds and then splits the value, casting each part to int. The seconds
		// are written before the minutes.
		HumanReadableDuration duration = HumanReadableDuration.fromDuration(value).roundToSeconds();
		setSelection(_seconds,(int) duration.seconds);
		setSelection(_minutes,(int) duration.minutes);
	}

	@Override
	public void hint(Map<String, Object> hints) { }

	/**
	 * Writes only when the displayed value differs.
	 */
	private static void setSelection(Spinner spinner, int value) {
		if (spinner.getSelection() != value) {
			spinner.setSelection(value);
		}
	}
	
	public Control createControl(Composite parent) {
		_control = new Composite(parent,SWT.NONE);
		_control.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).margins(0, 0).create());
		_minutes = unit(_control,TextFactory.getText("minutes"));
		// Minutes are capped at 43200. The seconds spinner keeps SWT's default range of 0 to 100,
		// so 90 seconds can be entered and are counted in the total.
		_minutes.setMaximum(43200);
		_seconds = unit(_control,TextFactory.getText("seconds"));
		_minutes.addSelectionListener(getListener());
		_seconds.addSelectionListener(getListener());
		return getControl();
	}

	/**
	 * Reassigns parent to a new bordered white box that holds the spinner centred above its
	 * caption. One GridDataFactory is applied to both controls.
	 */
	private static Spinner unit(Composite parent, String label_text) {
		parent = new Composite(parent, SWT.BORDER);
		parent.setBackground(ColorCache.WHITE);
		parent.setLayout(GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(1).create());
		GridDataFactory grid_data = GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER);
		Spinner result = new Spinner(parent,SWT.NONE);
		grid_data.applyTo(result);	
		Label label = new Label(parent,SWT.NONE);
		label.setText(label_text);
		label.setBackground(ColorCache.WHITE);
		grid_data.applyTo(label);
		return result;
	}

	@Override
	public Control getControl() {
		return _control;
	}

	/**
	 * The inner sum is an int, and 1000L makes the product a long. For example, 2 min 30 s gives
	 * 1000 * (30 + 120) = 150000.
	 */
	public long getValueInMilliseconds() {
		return 1000L * ((_seconds.getSelection() + (60 * _minutes.getSelection())));
	}

	/**
	 * Returns a new instance on each call, so each spinner gets its own listener.
	 */
	private SelectionListener getListener() {
		return new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_listener.changed(Duration.millisecondsToDuration(getValueInMilliseconds()));
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
	}
	
	/**
	 * Builds the editor and its control in one step, so the returned Editor is ready to use.
	 */
	public static EditorFactory<Duration> FACTORY = new EditorFactory<Duration>() {
		@Override
		public Editor<Duration> createControl(Composite parent, ChangeListener<Modification<Duration>> listener) {
			MultiUnitDurationEditor result = new MultiUnitDurationEditor(Modifications.singleton(listener));
			result.createControl(parent);
			return result;
		}
	};
}
