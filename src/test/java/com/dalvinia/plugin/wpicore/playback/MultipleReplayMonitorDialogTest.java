/*
 * Checks that a MultipleReplayMonitorDialog opened after its controller's run has already finished
 * shows the ended state, with OK enabled and Cancel disabled. A latch released by
 * multipleReplayFinished must open before the dialog does. Pending display events are then pumped
 * so the dialog's updates are applied before its buttons are read. setUp points the
 * wpicore.workspace property at a fresh temporary directory, and tearDown restores the earlier
 * value.
 */
package com.dalvinia.plugin.wpicore.playback;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.swt.async.AsyncUpdater;
import com.webperfcenter.trainer.model.HTTPTestCase;

class MultipleReplayMonitorDialogTest {

	@BeforeEach
	void setUp() throws IOException {
		// System properties are process-wide, so the old value is kept for tearDown to restore, or
		// to clear when there was none.
		_old_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", Files.createTempDirectory("monitor").toString());
		_shell = new Shell(Display.getDefault());
		// Gives the shared AsyncUpdater the same default display that the test pumps below.
		AsyncUpdater.getInstance().setDisplay(Display.getDefault());
	}

	@AfterEach
	void tearDown() {
		_shell.dispose();
		if (_old_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _old_workspace);
	}

	@Test
	void aRunThatEndedBeforeTheDialogWasMadeShowsItsEnd() throws InterruptedException {
		TestcaseGroup group = new TestcaseGroup();
		group.addTestcase(null, new HTTPTestCase("first"));
		group.addTestcase(null, new HTTPTestCase("second"));
		MultipleReplayController controller = new MultipleReplayController(group);
		MultipleReplayMonitorDialog dialog = new MultipleReplayMonitorDialog(_shell, controller);
		// Without this, open would run its own event loop and not return until the dialog closed.
		dialog.setBlockOnOpen(false);
		// A count of 1, released once when the run reports that it finished.
		CountDownLatch ended = new CountDownLatch(1);
		controller.addMultipleReplayListener(new MultipleReplayListener() {
			public void multipleReplayStarted(int items_total) {
			}

			public void multipleReplayProgressStart(String testcase_name) {
			}

			public void multipleReplayProgressFinish(int items_completed, int items_total, int failures) {
			}

			public void multipleReplayFinished(int items_completed, boolean aborted, Exception exception) {
				ended.countDown();
			}
		});
		controller.start();
		// Waits at most 20 seconds for the run to finish; a false result fails the test.
		assertTrue(ended.await(20, TimeUnit.SECONDS));
		// The dialog's shell and buttons are created only now, after the run has ended, so the
		// dialog must pick up the finished state itself.
		dialog.open();
		// Dispatches queued events, including async runnables, until the queue is empty.
		while (Display.getDefault().readAndDispatch())
			;
		assertTrue(button(dialog.getShell(), IDialogConstants.OK_ID).isEnabled(), "OK ends the dialog");
		assertFalse(button(dialog.getShell(), IDialogConstants.CANCEL_ID).isEnabled());
		dialog.close();
	}

	/** The dialog's button with the id (JFace keeps the id as the button's data). */
	private static Button button(Composite parent, int id) {
		for (Control child : parent.getChildren()) {
			// Integer.valueOf(id).equals copes with controls whose data is null.
			if (child instanceof Button && Integer.valueOf(id).equals(child.getData()))
				return (Button)child;
			if (child instanceof Composite) {
				Button found = button((Composite)child, id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private String _old_workspace;
	private Shell _shell;
}
