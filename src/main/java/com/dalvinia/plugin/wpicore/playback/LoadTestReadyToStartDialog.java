/*
 * Shows a modal countdown before a load test starts, with Start Now and Cancel buttons. The
 * constructor fixes a deadline, and create() starts a one-second display timer that rewrites the
 * message with the time left. When the deadline passes, the dialog closes itself with OK, so
 * openStartIn returns true either on Start Now or on timeout.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.Duration;

import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

class LoadTestReadyToStartDialog extends MessageDialog
{

    private final long _start_at;

    private LoadTestReadyToStartDialog(Shell shell, LoadProfile profile, Duration dur)
    {
        super(
                shell,
                TextFactory.getText("LoadTestReadyToStartDialog.title", new Object[]
                {
                    profile.getName()
                }),
                null,
                getMessage(dur),
                MessageDialog.INFORMATION,
                new String[]
                {
                    TextFactory.getText("Start_Now"),
                    IDialogConstants.CANCEL_LABEL
                }, 0);
        // The deadline uses the monotonic nanoTime clock, so wall-clock changes do not move it; a
        // 30-second duration gives now plus 30,000,000,000 ns.
        _start_at = System.nanoTime() + dur.getValue(TimeUnit.NANOSECONDS);
        setBlockOnOpen(true);
    }

    @Override
    public void create()
    {
        super.create();
        getShell().getDisplay().timerExec(1000, new Runnable()
        {
            @Override
            public void run()
            {
                final Shell shell = getShell();
                // The timer can fire after the dialog has closed, so a gone shell ends the chain.
                if (shell == null || shell.isDisposed())
                {
                    return; // Dialog closed
                }
                
                boolean updateagain = updateMessage();
                if (updateagain)
                {
                    shell.getDisplay().timerExec(1000, this);
                }
            }
        });
    }

    boolean updateMessage()
    {
        long remaining_ns = _start_at - System.nanoTime();
        if (remaining_ns < 0L)
        {
            // If close() refuses, this returns true and the next tick tries again.
            setReturnCode(OK);
            boolean closed = close();
            if (closed)
            {
                return false;
            }
        }
        // toSeconds truncates, so 4.7 seconds left shows as 4.
        long remaining_sec = TimeUnit.NANOSECONDS.toSeconds(remaining_ns);
        this.message = getMessage(new Duration(remaining_sec, Duration.Unit.SECONDS));
        messageLabel.setText(message);
        return true;
    }

    private static String getMessage(Duration dur)
    {
        return TextFactory.getText("LoadTestReadyToStartDialog.message", new Object[]
                {
                    dur
                });
    }

    public static boolean openStartIn(Shell shell, LoadProfile profile, Duration dur)
    {
        LoadTestReadyToStartDialog dialog = new LoadTestReadyToStartDialog(shell, profile, dur);
        int result = dialog.open();
        // Start Now is button index 0, which equals OK, so the button and the timeout both yield
        // true.
        if (result == OK)
        {
            return true;
        }
        return false;
    }

}
