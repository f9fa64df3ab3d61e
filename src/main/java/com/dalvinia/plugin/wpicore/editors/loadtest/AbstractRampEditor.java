/*
 * Builds a two-column SWT form for editing the ramp shape of a load test and mirrors each field in
 * values that LegacyTestPlan reads and writes by key. Each add*Selector helper adds a label and a
 * widget and registers a store/load handler pair for that field. It then reloads the fields and
 * hooks the widget so that every user selection stores all fields and notifies the EditPanelUser
 * with TEST_PLAN. Subclasses lay out their fields in createContents and convert between the
 * widgets and a test plan through createTestPlan and importTestPlan.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public abstract class AbstractRampEditor
{
	public AbstractRampEditor(EditPanelUser user)
	{
		_user = user;
	}
	
	/**
	 * createContents runs inside this base constructor, before subclass field initializers. A
	 * subclass field assigned in createContents must therefore have no initializer, not even =
	 * null, or it is reset once this constructor returns.
	 */
	public AbstractRampEditor(Composite parent, EditPanelUser user)
	{
		_user = user;
		createControl(parent);
	}
	
	/**
	 * The fresh composite gives every label and its widget one row of the two-column grid. The
	 * root is recorded only after createContents returns, so getControl is still null while the
	 * contents are being built.
	 */
	public Control createControl(Composite parent)
	{
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(2, false));
		createContents(parent);
		_root_control = parent;
		return getControl();
	}

	protected abstract void createContents(Composite parent);
	
	public abstract ISteppedTestPlanFactory createTestPlan(long loadtest_milliseconds);

	public abstract boolean importTestPlan(ISteppedTestPlanFactory plan);
	
	public Control getControl()
	{
		return _root_control;
	}

	/**
	 * Durations may be given in seconds or minutes with a scalar of 1 to 999, three digits. They
	 * are stored as milliseconds, and default_value is in milliseconds too; for example, 2 minutes
	 * is stored as 120000.
	 */
	protected DurationWidget addDurationSelector(Composite parent, String named, final String key, final long default_value)
	{
		Label l = new Label(parent, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		l.setText(named);
		
		final DurationWidget selector = new DurationWidget(parent, SWT.NONE, EnumSet.of(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		selector.setMinimumScalarValue(1);
		selector.setMaxScalarByDigits(3);
		selector.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		_persistance_handlers.add(new PersistanceHandler()
		{
			public void store()
			{
				LegacyTestPlan.setValueFromKey(key, selector.getSelection().toMilliSeconds());
			}

			public void load()
			{
				selector.setSelection(Duration.millisecondsToDuration(LegacyTestPlan.getValueFromKey(key, default_value)));
			}
		}
		);
		
		// This reloads every handler registered so far, not only the new one, so fields added
		// earlier are also reset from their stored values.
		load();
		selector.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// All fields are stored, not just this one, before the user is told that the test
				// plan changed.
				AbstractRampEditor.this.store();
				_user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

		}
		);
		
		return selector;
	}

	/**
	 * The range 1 to 9999999 matches the seven-character text limit. The stored long is cast to
	 * int on load.
	 */
	protected Spinner addUserCountSelector(Composite parent, String named, final String key, final long default_value)
	{
		Label l = new Label(parent, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		l.setText(named);
		
		final Spinner result = new Spinner(parent, SWT.BORDER);
		result.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));		
		result.setTextLimit(7);		
		result.setMaximum(9999999);
		result.setMinimum(1);

		_persistance_handlers.add(new PersistanceHandler()
		{
			public void store()
			{
				LegacyTestPlan.setValueFromKey(key, result.getSelection());
			}

			public void load()
			{
				result.setSelection((int)LegacyTestPlan.getValueFromKey(key, default_value));
			}
		}
		);
		
		load();
		result.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				AbstractRampEditor.this.store();
				_user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		}
		);
		
		return result;
	}

	/**
	 * The optional variant spans both grid columns and keeps two values: the OptionalSpinner's own
	 * selection under key, and the inner spinner's number under key + ".spinner". Both fall back
	 * to default_value.
	 */
	protected OptionalSpinner addOptionalUserCountSelector(Composite parent, String default_named, String named, final String key, final long default_value)
	{
		final OptionalSpinner result = OptionalSpinner.embed(parent, default_named, named, SWT.NONE);
		result.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		result.getSpinner().setTextLimit(7);
		result.getSpinner().setMaximum(9999999);
		result.getSpinner().setMinimum(1);

		_persistance_handlers.add(new PersistanceHandler()
		{
			public void store()
			{
				LegacyTestPlan.setValueFromKey(key, result.getSelection());
				LegacyTestPlan.setValueFromKey(key + ".spinner", result.getSpinner().getSelection());
			}

			public void load()
			{
				result.getSpinner().setSelection((int)LegacyTestPlan.getValueFromKey(key+".spinner",default_value));
				result.setSelection((int)LegacyTestPlan.getValueFromKey(key, default_value));
			}
		}
		);
		
		load();
		result.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				AbstractRampEditor.this.store();
				_user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		}
		);
		
		return result;
	}
	
	/**
	 * store and load walk the same handler list in registration order.
	 */
	public void store()
	{
		for (PersistanceHandler handler : _persistance_handlers)
			handler.store();
	}

	public void load()
	{
		for (PersistanceHandler handler : _persistance_handlers)
			handler.load();
	}
	

	private Control _root_control;
	private EditPanelUser _user;

	private interface PersistanceHandler
	{
		public void store();
		public void load();
	}
	/**
	 * Holds one entry per add*Selector call, in call order.
	 */
	private List<PersistanceHandler> _persistance_handlers = new ArrayList<PersistanceHandler>();
}
