/*
 * Lays out a DurationSelector in a two-column grid, optionally with a small label below it that
 * shows how much of the selected duration remains compared with an in-flight duration. With
 * in-flight support an empty small-font spacer row goes above the selector, and the status label,
 * hidden at first, goes below; both span the two columns. While a listener added through
 * addSelectionListener runs, a flag turns setSelection into a no-op, so a value pushed back during
 * the callback cannot overwrite what the user just picked. FACTORY wraps the widget as an Editor
 * that reports each selection as a replacing Modification.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.swt.WPFontCache;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Duration.Unit;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.EnumSet;
import java.util.Map;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DurationWidget extends Composite {

	private final DurationSelector _selector;
	private final Label _time_remaining;
	
	/**
	 * True only while a wrapped listener runs; it is cleared in a finally block, so an exception
	 * from the listener does not leave setSelection disabled.
	 */
	private boolean _ignore_updates_during_selection_event;

	public DurationWidget(Composite parent, int style) {
		// Offers every unit, so more than one unit gives a combo rather than a fixed label.
		this(parent,style,EnumSet.allOf(Unit.class));
	}

	public DurationWidget(Composite parent, int style, EnumSet<Unit> units) {
		this(parent, style, false, units);
	}

	public DurationWidget(Composite parent, int style, boolean support_inflight_status, EnumSet<Unit> units) {
		super(parent,style);

		GridLayout layout = GridLayoutFactory.swtDefaults().margins(0,0).numColumns(2).create();
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 0;
		setLayout(layout);
		
		if (support_inflight_status) {
			// An empty row in the same small font as the status label, spanning both columns above
			// the selector.
			Label dummy = new Label(this,SWT.NONE);
			dummy.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false, 2, 1));
			dummy.setFont(WPFontCache.getInstance().getSmallFont());
		}
		
		_selector = new DurationSelector(this, units);
		// The spinner fills its cell horizontally, and the unit control is aligned to the end of
		// its cell.
		_selector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false),new GridData(SWT.END, SWT.CENTER, false, false));

		if (support_inflight_status) {
			_time_remaining = new Label(this, SWT.NONE);
			_time_remaining.setFont(WPFontCache.getInstance().getSmallFont());
			// Placeholder text; the label stays hidden until setInflightDuration receives a value
			// while the widget is enabled.
			_time_remaining.setText("-------------");
			_time_remaining.setAlignment(SWT.CENTER);
			_time_remaining.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
			_time_remaining.setVisible(false);
		} else {
			_time_remaining = null;
		}
	}
	
	/**
	 * Does nothing unless the widget was built with in-flight support, and needs a unit to be
	 * selected. For example, a selected 10 min with an in-flight 12 min gives a diff of -120000
	 * ms, which is shown in red; a zero or positive diff is shown in black.
	 */
	public void setInflightDuration(Duration inflight) {
		if (_time_remaining == null) return;
		_time_remaining.setVisible(inflight != null && isEnabled());
		if (inflight != null) {
			long diff = _selector.getSelection().toMilliSeconds() - inflight.toMilliSeconds();
			_time_remaining.setText(TextFactory.getText("X_remaining", DateUtil.toDurationString(diff,1)));
			if (diff < 0) {
				_time_remaining.setForeground(ColorCache.RED);
			} else {
				_time_remaining.setForeground(ColorCache.BLACK);
			}
		}
	}

	public Duration getSelection() {
		return _selector.getSelection();
	}

	public void setSelection(Duration d) {
		// Dropped while a selection callback runs, so the user's pending choice stays in place.
		if (_ignore_updates_during_selection_event) return;
			
		_selector.setSelection(d);
	}

	public void setMaxScalarByDigits(int digits) {
		_selector.setMaxScalarByDigits(digits);
	}

	public void setMinimumScalarValue(int min) {
		_selector.setMinimumScalarValue(min);
	}

	public void addSelectionListener(final SelectionListener listener) {
		// Each call wraps the listener separately and registers it on both the spinner and the
		// unit combo, so one user change can reach it from either control.
		_selector.addDurationListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					_ignore_updates_during_selection_event = true;
					listener.widgetSelected(event);
				} finally {
					_ignore_updates_during_selection_event = false;
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				try {
					_ignore_updates_during_selection_event = true;
					listener.widgetDefaultSelected(event);
				} finally {
					_ignore_updates_during_selection_event = false;
				}
			}
		});
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// Passes the text to every direct child, including the spinner, the unit control and any
		// labels.
		for(Control ctrl : getChildren()) {
			ctrl.setToolTipText(text);
		}		
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_selector.setEnabled(enabled);
		if (_time_remaining != null) {
			// Here the status label's visibility follows only the enabled state. layout() then
			// recomputes the grid after the change.
			_time_remaining.setVisible(enabled);
		}
		layout();
	}
	
	/**
	 * Builds a widget offering all units. Each selection snapshots the current Duration and
	 * reports a Modification that ignores the prior value and returns that snapshot. setValue goes
	 * through setSelection, so values pushed back during the callback are dropped.
	 */
	public static final EditorFactory<Duration> FACTORY = new EditorFactory<Duration>() {
		@Override
		public Editor<Duration> createControl(Composite parent, final ChangeListener<Modification<Duration>> listener) {
			final DurationWidget widget = new DurationWidget(parent,SWT.NONE);
			widget.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) { widgetSelected(e); }
				public void widgetSelected(SelectionEvent e) {
					final Duration selection = widget.getSelection();
					listener.changed(new Modification<Duration>() {
						public Duration modify(Duration e) { return selection; }
					});
				}
			});
			return new Editor<Duration>() {
				
				@Override
				public void setValue(Duration value) {
					widget.setSelection(value);
				}
				
				@Override
				public Control getControl() {
					return widget;
				}

				@Override
				public void hint(Map<String, Object> hints) { }
			};
		}
	};
}
