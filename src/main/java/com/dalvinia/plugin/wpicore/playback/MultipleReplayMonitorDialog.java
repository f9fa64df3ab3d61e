package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the progress of a MultipleReplayController run. It registers as a listener in the
 * constructor and removes itself when the run finishes.
 */
public class MultipleReplayMonitorDialog extends TitleAreaDialog implements MultipleReplayListener
{
	/**
	 * These initial label texts are used when the labels are created, before any controller event
	 * supplies real values.
	 */
	private String _testcase_display = "          ";
	private String _progress_display = "??? of NNN  ";
	private int _total;
	private int _failures;
	private boolean _cancelled = false;
	private volatile boolean _finished;
	private boolean _end_shown;
	private volatile Exception _exception;
	private MultipleReplayController _controller;

	/**
	 * Instantiates a new dialog.
	 *
	 * @param parentShell the parent shell
	 * @param controller the controller that will be managed by this dialog box
	 */
	public MultipleReplayMonitorDialog(Shell parentShell, MultipleReplayController controller)
	{
		super(parentShell);
		_controller = controller;

		// Listen to controller events: we'll need to get updated
		_controller.addMultipleReplayListener(this);
	}

    @Override
    protected Control createContents(Composite parent)
    {
        Control contents = super.createContents(parent);
        setTitle(TextFactory.getText("MultipleReplayMonitor.title"));

        // Warn when the licence limits the test suite size.
        final Integer size_limit = PrivilegeManager.getInstance().getFunctionalTestPrivileges().getTestSuiteSizeLimit();
        if (size_limit == null)
        {
            setMessage(TextFactory.getText("MultipleReplayMonitor.prompt"), IMessageProvider.INFORMATION);
        }
        else
        {
            setMessage(TextFactory.getText("MultipleReplayMonitor.limited_prompt", new Object[]{size_limit}), IMessageProvider.WARNING);
        }

        // OK stays disabled until multipleReplayFinished enables it, so the results can only be
        // acknowledged after the run ends.
        Button ok_button = getButton(OK);
        ok_button.setEnabled(false);

        // A run that ended before the dialog was made shows its end now.
        if (_finished)
            showEnd();

        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);

        Composite body = new Composite(composite, SWT.NONE);
        body.setLayout(new GridLayout(2, false));

        Label l = new Label(body, SWT.NONE);
        l.setText(TextFactory.getText("MultipleReplayMonitor.label.testcase"));

        this._replay_testcase = new Label(body, SWT.NONE);
        this._replay_testcase.setText(_testcase_display);
        GridData layout_data = new GridData(GridData.FILL_HORIZONTAL);
        layout_data.widthHint = 250;
        this._replay_testcase.setLayoutData(layout_data);

        l = new Label(body, SWT.NONE);
        l.setText(TextFactory.getText("MultipleReplayMonitor.label.progress"));

        _replay_progress = new Label(body, SWT.NONE);
        _replay_progress.setText(_progress_display);
        layout_data = new GridData(GridData.FILL_HORIZONTAL);
        _replay_progress.setLayoutData(layout_data);

        l = new Label(body, SWT.NONE);
        l.setText(TextFactory.getText("MultipleReplayMonitor.label.failures"));

        _testcases_failed = new Label(body, SWT.NONE);
        _testcases_failed.setText(Integer.toString(_failures));
        layout_data = new GridData(GridData.FILL_HORIZONTAL);
        _testcases_failed.setLayoutData(layout_data);

        return composite;
    }

	private Label _replay_testcase;
	private Label _replay_progress;
	private Label _testcases_failed;

	@Override
	protected void cancelPressed()
	{
		// This flag makes the finish callback close the dialog instead of showing the final
		// counts.
		_cancelled = true;
		if (_finished)
		{
			close();
			return;
		}
		_controller.cancel(); // No need to change to another state: dialog will be closed when
							// the controller reports the replay finished
	}

	@Override
	public void multipleReplayStarted(int items_total)
	{
		_progress_display = "0 of " + items_total;
		// Widget changes from controller callbacks go through AsyncUpdater rather than setting
		// label text directly.
		AsyncUpdater.getInstance().updateLabel(_replay_progress, _progress_display);
		_total = items_total;
	}

	/**
	 * The end is kept and shown on the display thread: at once when the dialog is made, else
	 * when the dialog is.
	 */
	@Override
	public void multipleReplayFinished(int items_completed, boolean aborted, Exception exception)
	{
		// Removing the listener first means no later progress event overwrites the final values
		// set below.
		_controller.removeMultipleReplayListener(this); // No longer need to listen

		// The total comes from the last start or progress event, e.g. "7 of 10" when 7 of 10 items
		// completed.
		_testcase_display = "";
		_progress_display = items_completed + " of " + _total;
		_exception = exception;
		_finished = true;
		AsyncUpdater.displayExec(new Runnable()
		{
			public void run()
			{
				if (getButton(OK) != null)
					showEnd();
			}
		});
	}

	/** Shows the end of the run (on the display thread, once the buttons exist). */
	private void showEnd()
	{
		if (_cancelled)
		{
			// Dialog box has been cancelled: close it
			close();
			return;
		}
		if (_end_shown || _replay_testcase.isDisposed())
			return;
		_end_shown = true;
		_replay_testcase.setText(_testcase_display);
		_replay_progress.setText(_progress_display);
		_testcases_failed.setText(Integer.toString(_failures));
		getButton(OK).setEnabled(true);
		getButton(CANCEL).setEnabled(false);

		// A ReplayValidationFailure is handled as the replay checks handle it; another exception
		// that ended the run is shown in the message area.
		if (_exception instanceof ReplayValidationFailure)
		{
			ReplayStatusCheck.handleError((ReplayValidationFailure)_exception);
		}
		else if (_exception != null)
		{
			setMessage(String.valueOf(_exception.getMessage() == null ? _exception : _exception.getMessage()), IMessageProvider.ERROR);
		}
	}

	@Override
	public void multipleReplayProgressStart(String testcase_name)
	{
		_testcase_display = testcase_name;
		AsyncUpdater.getInstance().updateLabel(_replay_testcase, _testcase_display);
	}

	@Override
	public void multipleReplayProgressFinish(int items_completed, int items_total, int failures)
	{
		// The count is assigned, not accumulated: each event carries the failure total so far.
		_failures = failures;
		AsyncUpdater.getInstance().updateLabel(_testcases_failed, Integer.toString(_failures));
		AsyncUpdater.getInstance().updateLabel(_replay_progress, items_completed + " of " + items_total);
		_total = items_total;
	}

}
