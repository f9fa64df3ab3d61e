/*
 * Edits the think times of a whole collection of steps at once. A duration widget shows the
 * testcase total, which is the durations of non-think steps plus all think time, and a button
 * spreads the existing think time evenly. Neither control changes the collection itself: each
 * wraps its change in a Modification and hands it to the listener given to the constructor, whose
 * owner applies it. Think steps are always recognised the same way, as a SingleActionStep whose
 * action is a ThinkAction. modifyThinkTimes maps each such step's milliseconds through a
 * Long-to-Long modification.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.IModifiableCollection;
import com.dalvinia.plugin.wpicore.widgets.duration.MultiUnitDurationEditor;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.Duration;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ThinkTimeMassEditor implements Editor<IModifiableCollection<Step>>
{
	/**
	 * Converts each new widget duration to milliseconds and forwards a setTotalDuration
	 * modification to the editor's listener, so typing a total rescales the think times.
	 */
	private static ChangeListener<Duration> durationWidgetSelectionListener(final ChangeListener<Modification<IModifiableCollection<Step>>> listener)
	{
		return new ChangeListener<Duration>()
		{
			public void changed(Duration new_value)
			{
				listener.changed(setTotalDuration(new_value.toMilliSeconds()));
			}
		};
	}

	/**
	 * Only a normal selection (a button press) triggers equalising; default selection is
	 * deliberately a no-op.
	 */
	private static SelectionListener equalizeButtonSelectionListener(final ChangeListener<Modification<IModifiableCollection<Step>>> listener)
	{
		return new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent arg0)
			{
			}

			public void widgetSelected(SelectionEvent arg0)
			{
				listener.changed(equalizeThinkTimes());
			}
		};
	}

	private MultiUnitDurationEditor _testcase_duration;

	private Composite _control;

	/**
	 * Builds a two-column grid with zero margins: the duration widget on the left and the
	 * distribute button on the right, both at their natural size.
	 */
	public ThinkTimeMassEditor(Composite parent, ChangeListener<Modification<IModifiableCollection<Step>>> listener)
	{
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).create());

		// The duration editor gets its listener at construction, so every edit the user makes in
		// it becomes a modification sent outward.
		_testcase_duration = new MultiUnitDurationEditor(durationWidgetSelectionListener(listener));
		_testcase_duration.createControl(_control);
		_testcase_duration.getControl().setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		final Button button = new Button(_control, SWT.PUSH);
		button.setText(TextFactory.getText("Distribute_Evenly"));
		button.addSelectionListener(equalizeButtonSelectionListener(listener));
		button.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
	}

	public void setValue(IModifiableCollection<Step> t)
	{
		// Displays the fixed part plus the think part; for example, steps of 2000 ms and 3000 ms
		// with think steps totalling 1000 ms show 6000 ms.
		_testcase_duration.setValue(Duration.millisecondsToDuration(getTotalDuration(t)));
	}

	public void hint(Map<String, Object> hints)
	{
		_testcase_duration.hint(hints);
	}

	public Control getControl()
	{
		return _control;
	}

	private static long getTotalDuration(IModifiableCollection<Step> t)
	{
		return getFixedDuration(t) + getThinkTimeDuration(t);
	}

	/**
	 * Sums the durations of all non-think steps; steps whose duration is null are skipped and so
	 * count as zero.
	 */
	static long getFixedDuration(IModifiableCollection<Step> t)
	{
		long total_duration = 0l;

		for (Step s : t.get())
		{
			// Think steps are left out here because getThinkTimeDuration counts them from their
			// ThinkAction instead; counting both would add their time twice.
			if ((s instanceof SingleActionStep && ((SingleActionStep) s).getAction() instanceof ThinkAction) || s.getDuration() == null)
			{
				continue;
			}

			total_duration += s.getDuration();
		}

		return total_duration;
	}

	/**
	 * Sums the ThinkAction durations in milliseconds; any other step, including a SingleActionStep
	 * with another action, contributes nothing.
	 */
	static long getThinkTimeDuration(IModifiableCollection<Step> t)
	{
		long total_think = 0l;

		for (Step s : t.get())
		{
			if (!(s instanceof SingleActionStep))
			{
				continue;
			}

			SingleActionStep step = (SingleActionStep) s;

			if (!(step.getAction() instanceof ThinkAction))
			{
				continue;
			}

			total_think += ((ThinkAction) step.getAction()).getDuration().toMilliSeconds();
		}

		return total_think;
	}

	/**
	 * Returned as a long so the averaging division in equalizeThinkTimes stays in long arithmetic.
	 */
	static long numberOfThinkTimeSteps(IModifiableCollection<Step> t)
	{
		long result = 0l;

		for (Step s : t.get())
		{
			if (s instanceof SingleActionStep && ((SingleActionStep) s).getAction() instanceof ThinkAction)
			{
				++result;
			}
		}

		return result;
	}

	/**
	 * Scales every think time by the ratio of the time the new total leaves after the fixed part
	 * to the current think time. For example, with 4000 ms fixed, think times of 500 and 1500 ms,
	 * and a new total of 8000: the numerator is 4000 and the denominator 2000, so 500 becomes 1000
	 * and 1500 becomes 3000, giving 8000.
	 */
	private static Modification<IModifiableCollection<Step>> setTotalDuration(final long millis)
	{
		return new Modification<IModifiableCollection<Step>>()
		{
			public IModifiableCollection<Step> modify(IModifiableCollection<Step> t)
			{
				final long numerator = millis - getFixedDuration(t);
				final long denominator = getThinkTimeDuration(t);

				// If the new total does not exceed the fixed part, or there is no think time to
				// scale, the collection is returned unchanged; this also prevents a division by
				// zero.
				if (numerator > 0l && denominator > 0l)
				{
					t.modify(modifyThinkTimes(new Modification<Long>()
					{
						public Long modify(Long value)
						{
							// Multiplying before dividing keeps precision in integer arithmetic;
							// the truncation can still leave the sum a few milliseconds short of
							// the requested total.
							return value * numerator / denominator;
						}
					}));
				}

				return t;
			}
		};
	}

	/**
	 * Gives every think step the mean of the current think times, so the total is kept except for
	 * the remainder lost to truncation. For example, 1000 and 2001 ms become 1500 each, a total of
	 * 3000.
	 */
	private static Modification<IModifiableCollection<Step>> equalizeThinkTimes()
	{
		return new Modification<IModifiableCollection<Step>>()
		{
			public IModifiableCollection<Step> modify(IModifiableCollection<Step> t)
			{
				final long count = numberOfThinkTimeSteps(t);

				// nothing to distribute without think time steps
				if (count == 0l)
				{
					return t;
				}

				// Integer division, so any remainder below count milliseconds is dropped.
				final long duration = getThinkTimeDuration(t) / count;

				t.modify(modifyThinkTimes(new Modification<Long>()
				{
					public Long modify(Long value)
					{
						return duration;
					}
				}));

				return t;
			}
		};
	}

	/**
	 * Returns a per-step modification that changes think steps in place and returns every step,
	 * changed or not, as the same object.
	 */
	public static Modification<Step> modifyThinkTimes(final Modification<Long> modification)
	{
		return new Modification<Step>()
		{
			public Step modify(Step s)
			{
				if (s instanceof SingleActionStep)
				{
					SingleActionStep step = (SingleActionStep) s;

					if (step.getAction() instanceof ThinkAction)
					{
						ThinkAction action = (ThinkAction) step.getAction();
						action.setDuration(Duration.millisecondsToDuration(modification.modify(action.getDuration().toMilliSeconds())));
						// Each changed step is touched after its action's duration is set.
						step.touch();
					}
				}

				return s;
			}
		};
	}

	/**
	 * Lets the generic editor framework create this editor from a parent and a listener without
	 * knowing its class.
	 */
	public static final EditorFactory<IModifiableCollection<Step>> FACTORY = new EditorFactory<IModifiableCollection<Step>>()
	{
		public Editor<IModifiableCollection<Step>> createControl(Composite parent, ChangeListener<Modification<IModifiableCollection<Step>>> listener)
		{
			return new ThinkTimeMassEditor(parent, listener);
		}
	};
}
