/*
 * Watches recorder connections for TLS failures where the server rejects the SNI host name, and
 * offers to restart recording with SNI off. awaitFailures registers a callback with the recorder.
 * The callback subscribes to transactions on SSL server connections only and narrows failures to
 * an SSLException whose message has the unrecognized-name alert. openSniAlertFailure then flags
 * the recording health, honours a remembered Ignore All, and shows a three-button dialog on the UI
 * thread. An atomic flag keeps at most one such dialog pending.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.recorder.RecordingHealth;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandlerSSL;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.repository.Repository;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Listens for recording failures and reacts accordingly.
 * Some failures can be fixed, in which case the recording process is restarted.
 */
public class RecordingFailureListener
{
	public RecordingFailureListener()
	{
	}

	public void awaitFailures()
	{
		// Each call registers a new callback, so calling this twice would report each failure
		// twice.
		Recorder.getInstance().addServerConnectionListener(new RecorderCallback());
	}

	//--------------------------------------------------------------------------

	class RecorderCallback implements ConnectionListener, TransactionListener
	{
		@Override
		public void connectionInitiated(ChannelConnectionHandler conn) {
			// Transaction events are wanted only for SSL server connections; every other
			// connection is never subscribed.
			if (conn instanceof ServerConnectionHandlerSSL)
				conn.addTransactionListener(this);
		}

		@Override
		public void connectionOpened(ChannelConnectionHandler conn) {
		}

		@Override
		public void connectionClosed(ChannelConnectionHandler connection, com.webperfcenter.util.Error error) {
		}

		@Override
		public void requestStarted(HttpTransaction request, ChannelConnectionHandler conn) {
		}

		@Override
		public void requestCompleted(HttpTransaction request, ChannelConnectionHandler conn) {
		}

		@Override
		public void responseStarted(HttpTransaction response, ChannelConnectionHandler conn) {
		}

		@Override
		public void responseCompleted(HttpTransaction response, ChannelConnectionHandler conn) {
		}

		@Override
		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection) {
		}

		@Override
		public void transactionFailure(HttpTransaction request, ChannelConnectionHandler conn, com.webperfcenter.util.Error error)
		{
			// Failures that arrive after recording has stopped are ignored.
			if (!Recorder.getInstance().getRecording())
				return;

			if (!(conn instanceof ServerConnectionHandlerSSL))
				return;
			ServerConnectionHandlerSSL sch = (ServerConnectionHandlerSSL)conn;

			// The cast through Object lets the instanceof test against NetworkError compile
			// against the declared error type.
			if (!((Object)error instanceof NetworkError))
				return;

			NetworkError neterr = (NetworkError)(Object)error;
			Throwable exception = neterr.getException();
			if (!(exception instanceof SSLException))
				return;

			String message = exception.getMessage();
			// Only the SNI unrecognized-name alert is handled. Other SSL failures fall through
			// with no action.
			if (message != null && message.contains(SNI_UNRECOGNIZED_NAME_ALERT_MESSAGE))
			{
				// The host is taken from the connection's host:port string, for example
				// "example.com:443" gives "example.com", and is shown in the dialog message.
				openSniAlertFailure(HostHeaderParser.getHost(sch.getHostPort()));
				return;
			}
		}
	}

	//--------------------------------------------------------------------------

	/*
	 * This alert is thrown when SNI is set and the server does not recognize
	 * the hostname.
	 */
	static final String SNI_UNRECOGNIZED_NAME_ALERT_MESSAGE = "unrecognized_name";

	void openSniAlertFailure(final String server)
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		// Claims the flag atomically, so failures reported from several connections at once queue
		// at most one dialog. The finally block below releases it.
		if (!_dialog_open.compareAndSet(false, true))
			return; // already opened

		// The dialog must run on the SWT UI thread, and the failure callback arrives on a network
		// thread.
		workbench.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				try {
					// If SNI is already off, a restart would not change anything, so the method
					// returns before flagging health or showing the dialog.
					if (!SystemProperties.getInstance().useSNIDuringRecording()) {
						Debug.log.out("RecordingFailureListener - SNI failure detected, but SNI is already disabled");
						return;
					}

					// The health flag is set even when a remembered Ignore All later suppresses
					// the dialog.
					Recorder.getInstance().getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.SNI_FAILURE_DETECTED);

					// check whether the user chose to ignore this failure
					Integer lastaction = RememberChoiceDialog.getRememberedAction(SETTINGS_KEY);
					// Ignore All is stored as ACTION_IGNORE, so a remembered ignore skips the
					// dialog on every later failure.
					if (lastaction != null && lastaction == ACTION_IGNORE)
						return;

					MessageDialog dlg = new MessageDialog(
							ActiveWindowShellProvider.INSTANCE.getShell(),
							TextFactory.getText("RecordingFailureDialog.window_title"),
							null, // accept the default window icon
							TextFactory.getText("RecordingFailureDialog.message", new Object[] {server}),
							MessageDialog.ERROR,
							new String[] {
									TextFactory.getText("RecordingFailureDialog.retry"),
									TextFactory.getText("Ignore"),
									TextFactory.getText("Ignore_All") },
							0);

					// The returned value is the index of the pressed button in the array above,
					// matching the three ACTION constants. Closing the window returns a value that
					// matches no case, which has the same effect as Ignore.
					switch (dlg.open())
					{
					case ACTION_RETRY:
						// The repository is read before stopping, so the restarted recording uses
						// the same one.
						Repository repo = Recorder.getInstance().getRepository();
						StopAction.doStop();
						SystemProperties.getInstance().setUseSNIDuringRecording(false);
						new RecordingStarter().startRecording(false, repo);
						break;

					case ACTION_IGNORE_ALL:
						// Saves ACTION_IGNORE under SETTINGS_KEY with a description, so the check
						// above skips future dialogs.
						RememberChoiceDialog.rememberAction(SETTINGS_KEY, RecordingFailureListener.ACTION_IGNORE,
								TextFactory.getText("RecordingFailureDialog.rememberedDescription"));
						break;

					case ACTION_IGNORE:
						break;
					}
				}
				finally {
					// Runs on every exit path, including the early returns, so a later failure can
					// open a dialog again.
					_dialog_open.set(false);
				}
			}
		});
	}

	/**
	 * Holds true from when a dialog is scheduled until its runnable finishes.
	 */
	final AtomicBoolean _dialog_open = new AtomicBoolean();

	static final String SETTINGS_KEY = "c.w.p.w.r.RecordingFailureListener";
	/**
	 * These values must stay equal to the button order Retry, Ignore, Ignore All passed to the
	 * MessageDialog.
	 */
	static final int ACTION_RETRY = 0;
	static final int ACTION_IGNORE = 1;
	static final int ACTION_IGNORE_ALL = 2;
}
