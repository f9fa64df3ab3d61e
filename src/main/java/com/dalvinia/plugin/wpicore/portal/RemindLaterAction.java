/*
 * A reminder option for the account action dialog: the user picks a number of days to postpone, or
 * ticks a box to stop asking. On OK it turns that choice into an absolute date and stores it as
 * the portal account reminder date in system properties. Validation never blocks OK.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

class RemindLaterAction extends AccountActionDialog.Action
{
	RemindLaterAction()
	{
		super(TextFactory.getText("AccountActionDialog.remindlater.title"));
	}


	@Override
	protected Control createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		Composite remindRow = new Composite(container, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.center = true;
		remindRow.setLayout(layout);

		Label prefix = new Label(remindRow, SWT.NONE);
		prefix.setText(TextFactory.getText("AccountActionDialog.remindlater.prefix"));

		_remind_in = new Spinner(remindRow, SWT.BORDER);
		// Starts at 1 day and allows 0 to 100, with whole numbers, a step of 1 and a page step of
		// 7.
		_remind_in.setValues(1, 0, 100, 0, 1, 7);

		Label suffix = new Label(remindRow, SWT.NONE);
		suffix.setText(TextFactory.getText("AccountActionDialog.remindlater.suffix"));

		_dont_ask_again = new Button(container, SWT.CHECK);
		_dont_ask_again.setText(TextFactory.getText("AccountActionDialog.dontaskagain", new Object[]{"Don't show this again"}));
		_dont_ask_again.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		_dont_ask_again.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Greys out the day count while the checkbox is ticked; okPressed ignores the
				// count then anyway.
				_remind_in.setEnabled(!_dont_ask_again.getSelection());
			}
		});

		return container;
	}


	@Override
	protected boolean okPressed(AccountActionDialog dialog)
	{
		Calendar cal = Calendar.getInstance();

		// Ticking the box pushes the date 100 years ahead. Otherwise a spinner value of 7 gives
		// now plus seven days, and 0 gives the current moment.
		if (_dont_ask_again.getSelection())
			cal.add(Calendar.YEAR, 100); 
		else
			cal.add(Calendar.DAY_OF_YEAR, _remind_in.getSelection());

		SystemProperties.getInstance().setPortalAccountReminderDate(cal.getTime());
		return true;
	}


	@Override
	protected boolean isValid()
	{
		return true;
	}


	private Spinner _remind_in;
	private Button _dont_ask_again;
}
