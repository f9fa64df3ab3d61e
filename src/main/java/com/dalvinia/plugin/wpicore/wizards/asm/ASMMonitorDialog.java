package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationMonitor;

import java.text.NumberFormat;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A class implementing a dialog that pops up after a delay to show the user
 * what's going on in the automap field process.
 */
public class ASMMonitorDialog
{
	/**
	 * Start method that launches the dialog after our timer pops off. 
	 * 
	 * @param sheller 
	 * 	Used to get a shell.
	 * 
	 * @return
	 * 	A handle to the dialog that was launched.
	 */
	public static ASMMonitorDialog startASMMonitor(IShellProvider sheller)
	{
		// The dialog does not appear until POP_DELAY_SECONDS have passed, so short runs never show
		// it.
		ASMMonitorDialog result = new ASMMonitorDialog(sheller);
		result.startTimer();
		
		return result;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param sheller 
	 * 	Used to get a shell.
	 */
	private ASMMonitorDialog(IShellProvider sheller)
	{
		// Bumping the shared counter makes every earlier monitor stale, so only the newest one can
		// pop or keep running.
		_this_dialog_id = (++_current_dialog_id);
		_sheller = sheller;
	}
	
	/**
	 * Starts up our timer.
	 */
	private void startTimer()
	{
		// 15 * 1000 = 15000 ms. timerExec runs pop() on the UI thread, which the widget code below
		// requires.
		_sheller.getShell().getDisplay().timerExec(POP_DELAY_SECONDS*1000, 
			new Runnable()
		{
			@Override
			public void run()
			{
				pop();
			}
		});
	}
	
	/**
	 * The method called when the timer pops off.
	 */
	private void pop()
	{
		// If stopASMMonitor() or a newer monitor ran during the delay, the ids differ and this
		// dialog never opens.
		if (_current_dialog_id != _this_dialog_id)
		{
			return;
		}
		
		_dialog = new Window(_sheller)
		{
			/**
			 * @see org.eclipse.jface.window.Window#setShellStyle(int)
			 */
			@Override
			protected void setShellStyle(int style)
			{
				// The modal bit is cleared so the dialog does not block the rest of the
				// application while mapping runs.
				super.setShellStyle((style & ~SWT.APPLICATION_MODAL));
			}
			
			/**
			 * @see org.eclipse.jface.window.Window#createContents(
			 * 	org.eclipse.swt.widgets.Composite)
			 */
			@Override
			protected Control createContents(Composite parent)
			{
				Label l;
				
				getShell().setText(TextFactory.getText(
					"ASMMonitorDialog.title"));
				
				parent = new Composite(parent, SWT.NONE);
				// Two equal-width columns: a caption label, then its value label.
				final GridLayout gl = new GridLayout(2, true);
				parent.setLayout(gl);
				parent.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, 
					true, true));
				
				l = new Label(parent, SWT.NONE);
				l.setText(TextFactory.getText("ASMMonitorDialog.fields_examined"));
				l.setLayoutData(new GridData(SWT.END, GridData.CENTER, 
					false, false, 1, 1));
				
				_fields_examined = new Label(parent, SWT.NONE);
				_fields_examined.setLayoutData(new GridData(SWT.FILL, 
					GridData.CENTER, true, false, 1, 1));
				
				l = new Label(parent, SWT.NONE);
				l.setText(TextFactory.getText(
					"ASMMonitorDialog.currently_examining"));
				l.setLayoutData(new GridData(SWT.END, GridData.CENTER, 
					false, false, 1, 1));
				
				_current_field_name = new Label(parent, SWT.NONE);
				_current_field_name.setLayoutData(new GridData(SWT.FILL, 
					GridData.CENTER, true, false, 1, 1));
				
				l = new Label(parent, SWT.NONE);
				l.setText(TextFactory.getText(
					"ASMMonitorDialog.fields_per_second"));
				l.setLayoutData(new GridData(SWT.END, GridData.CENTER, 
					false, false, 1, 1));
				_fields_per_second = new Label(parent, SWT.NONE);
				_fields_per_second.setLayoutData(new GridData(SWT.FILL, 
					GridData.CENTER, true, false, 1, 1));
				
				return parent;
			}
		};
		
		// The shell exists only after open(), and loop() needs it to schedule its timer.
		_dialog.open();
		loop();
	}
	
	/**
	 * Loops until our dispose is called.
	 */
	private void loop()
	{
		// Without a shell there is nothing to schedule on, so the update chain ends.
		if (_dialog == null || _dialog.getShell() == null)
		{
			return;
		}
		// This reschedules itself every 25 ms until the shell is gone.
		_dialog.getShell().getDisplay().timerExec(
			ANIMATION_SPEED_MILLISECONDS, new Runnable()
		{
			@Override
			public void run()
			{
				if (_dialog == null || _dialog.getShell() == null
					|| _dialog.getShell().isDisposed())
				{
					return;
				}
				
				// A stale id closes the dialog. The update() and loop() that follow return early
				// because the labels and shell are gone.
				if (_this_dialog_id != _current_dialog_id)
                {
                    _dialog.close();
                }
                update();
                loop();
			}
		});
	}
	
	/**
	 * Updates our various contents.
	 */
	private void update()
	{
		try
		{
			// The labels are disposed together with the shell.
			if (_fields_examined.isDisposed())
			{
				return;
			}
			
			_fields_examined.setText(NumberFormat.getInstance().
             	format(FieldConfigurationMonitor.getFieldCount()));
     
         	_current_field_name.setText(FieldConfigurationMonitor.
				getMostRecentFieldFacade().getDisplayValue());
     
         	// Rate is count * 1000 / duration, e.g. 300 fields with a duration of 1500 gives 200.
         	// max(1, ...) avoids division by zero while the duration is still 0.
         	_fields_per_second.setText(NumberFormat.getInstance().
             	format((FieldConfigurationMonitor.getFieldCount()*1000L)/
             		Math.max(1L, FieldConfigurationMonitor.getDuration())));
		}
		catch (Exception e)
		{
			// Only the first failure is logged, since this runs every 25 ms and would otherwise
			// flood the log.
			if (!_has_erred)
			{
				_has_erred = true;
				Debug.log.out("Exception - ", e);
			}
		}
	}
	
	/**
	 * Stop any currently-running automap field search progress monitor.
	 */
	public static void stopASMMonitor()
	{
		// This invalidates every existing monitor. A pending one never opens and an open one
		// closes on its next tick.
		_current_dialog_id++;
	}
	
	/**
	 * Determines whether or not we have previously reported an error.  This is
	 * used in cases where a failure during animation can lead to a stack of
	 * exceptions that never ends if unchecked.
	 */
	private boolean _has_erred = false;
	
	/**
	 * The number of seconds to pop the dialog
	 */
	private static final int POP_DELAY_SECONDS = 15;
	
	/**
	 * Our sheller - set on construct.
	 */
	private IShellProvider _sheller;
	
	/**
	 * Our dialog - starts null.
	 */
	private Window _dialog;
	
	/**
	 * The ID of this dialog.
	 */
	private long _this_dialog_id;
	
	/**
	 * The current ID of the dialog that is and should be in use.
	 */
	private static volatile long _current_dialog_id = 0;
	
	/**
	 * The speed at which we process animation updates
	 */
	private static final int ANIMATION_SPEED_MILLISECONDS = 25; 
	
	/**
	 * The field that tracks the number of fields examined
	 */
	private Label _fields_examined;
	
	/**
	 * The field that tracks the current field we're examining
	 */
	private Label _current_field_name;
	
	/**
	 * The field that tracks the current fields per second
	 */
	private Label _fields_per_second;
}
