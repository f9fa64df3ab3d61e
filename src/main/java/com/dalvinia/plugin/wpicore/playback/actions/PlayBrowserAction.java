/*
 * Replays the selected testcase in a real browser through the singleton Replayer, with the timing
 * of one play mode. The icon is refreshed at construction from the default browser and on each
 * selection change from the selection's browser specification. run() requires a specification,
 * passes it to the replayer together with the play-mode settings, and starts the replay. Unlike
 * PlayAction, it runs no validity check before replaying, and its play() attaches no replayer
 * listener.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.image.FileSystemImages;
import com.dalvinia.plugin.wpicore.image.ImageOverlay;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

public class PlayBrowserAction
extends PlaybackSelectionListenerAction
{
	/**
	 * Supplies the label, icon, replay play mode and think-time generator, and decides the
	 * application states updateSelection accepts.
	 */
	private final InteractivePlayMode _play_mode;

	public PlayBrowserAction(InteractivePlayMode playmode)
	{
		super("");

		setText(playmode.getName());
		setToolTipText(playmode.getName());

		_play_mode = playmode;

		// No selection exists yet, so the first icon comes from the configured default browser.
		updateImageDescriptor(BrowserConfigurationManager.getInstance().getDefaultBrowser());
	}

	/**
	 * A null browser means the browser named by the current selection's specification, if any. The icon is
	 * the 24-pixel play-mode image, with the browser executable's file icon in one corner when one
	 * is found.
	 */
	public ImageDescriptor getImageDescriptor(Browser for_browser)
	{
		// The selection is consulted only for a null argument; a browser that is passed in always
		// wins.
		if (for_browser == null && getBrowserTestcaseSelection() != null && getBrowserTestcaseSelection().getBrowserSpecification() != null)
		{
			for_browser = getBrowserTestcaseSelection().getBrowserSpecification().findSpecifiedBrowser();
		}

		// A browser without an executable (the system-settings entry), or no browser chosen yet
		// among several, has no file icon.
		ImageDescriptor overlay = for_browser == null || for_browser.getPath() == null ? null : FileSystemImages.getFileSystemImageDescriptor(
				new File(for_browser.getPath()));

		if (overlay != null)
		{
			// The icon is always built from the 24-pixel play-mode image, with the browser icon as
			// a corner overlay.
			return ImageOverlay.createCornerOverlay(_play_mode.getImageDescriptor(24), overlay);
		}

		return _play_mode.getImageDescriptor(24);
	}

	private void updateImageDescriptor(Browser for_browser)
	{
		setImageDescriptor(getImageDescriptor(for_browser));
	}

	@Override
	public void run()
	{
		// Relies on a non-null browser testcase selection; updateSelection returns false when
		// there is none.
		BrowserSpecification browser_spec = getBrowserTestcaseSelection().getBrowserSpecification();
		if (browser_spec == null)
		{
			MessageDialog.open(MessageDialog.ERROR,
				      PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				TextFactory.getText("PlayBrowserAction.no_valid_browser.title"),
				TextFactory.getText("PlayBrowserAction.no_valid_browser.message"),
				SWT.NONE);
			return;
		}

		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(getBrowserTestcaseSelection().getRepository(), getBrowserTestcaseSelection().getTestcase());
		replayer.setBrowserSpecification(browser_spec);
		replayer.setFastMode(false);
		replayer.setReplayMode(ReplayMode.INTERACTIVE);
		replayer.setPlayMode(_play_mode.getReplayMode());
		ThinkTimeGenerator ttg = _play_mode.getThinkTimeGenerator();
		replayer.setThinkTimeGenerator(ttg);

		play();
	}

	@Override
	public boolean updateSelection(IStructuredSelection selection)
	{
		if (!super.updateSelection(selection))
		{
			return false;
		}

		if (getBrowserTestcaseSelection() == null)
		{
			return false;
		}

		if (getBrowserTestcaseSelection().getBrowserSpecification() != null)
		{
			updateImageDescriptor(getBrowserTestcaseSelection().getBrowserSpecification().findSpecifiedBrowser());
		}
		else
		{
			// Without a specification the method returns true, skipping the play-mode and validity
			// checks but clearing the icon. run() then shows the no-valid-browser message instead
			// of replaying.
			setImageDescriptor(null);

			return true;
		}

		// Play-mode acceptance and real-browser selection validity are checked only when a
		// specification exists.
		if (_play_mode.acceptable(AppStateMonitor.getInstance().getState())
				&& isCurrentRealBrowserSelectionValid())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when Replayer.play() returns normally; on IOException it shows the error
	 * dialog and returns false.
	 */
	protected final boolean play()
	{
		boolean success = false;

		try
		{
			Replayer.getInstance().play();

			success = true;
		}
		catch (IOException e)
		{
			MessageDialog.openError(
					PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					TextFactory.getText("StartReplayBaseAction.prepare_replay_error_title"),
					TextFactory.getText("StartReplayBaseAction.prepare_replay_error", new Object[] { e.getLocalizedMessage() }));
		}

		return success;
	}
}
