/*
 * Shows a load test's progress in a two-column grid of labels and a 0–100 progress bar. The panel
 * registers itself as a listener on the LoadtestController singleton and turns each process event
 * into label and bar changes sent through the AsyncUpdater. EVENT_STARTING fills in the name and
 * starts a one-second daemon timer whose ticks call refresh. EVENT_STOPPING at 100 percent cancels
 * that timer and makes one last refresh. The _clock field is touched by the event thread, the
 * timer and the dispose listener, which is why startClock and stopClock are synchronized.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Load test status panel: the test's name, its state (starting, running, stopping, stopped or an
 * error), the elapsed time and the part of the test done, driven by the LoadtestController's
 * events; while the test runs, a daemon timer refreshes the time and progress every second.
 */
public class LoadtestStatusPanel extends Composite implements iProcessListener
{
	public LoadtestStatusPanel(Composite parent, Font title_font)
	{
		super(parent, SWT.NONE);
		// The two equal columns hold the title and the name across both cells, then status beside
		// time, then the progress caption beside the bar.
		setLayout(new GridLayout(2, true));

		Label title = new Label(this, SWT.CENTER);
		title.setText(TextFactory.getText("Loadtest"));
		title.setFont(title_font);
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		_name_label = new Label(this, SWT.LEFT);
		_name_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		_status_label = new Label(this, SWT.LEFT);
		_status_label.setText(TextFactory.getText("LoadtestStatusPanel.idle"));
		_status_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		_time_label = new Label(this, SWT.RIGHT);
		// Starts at a zero duration, so the panel reads sensibly before any test has run.
		_time_label.setText(DateUtil.toDurationString(0, 0));
		_time_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label progress_label = new Label(this, SWT.LEFT);
		progress_label.setText(TextFactory.getText("LoadtestStatusPanel.progress"));
		progress_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		_progress = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
		_progress.setMinimum(0);
		_progress.setMaximum(100);
		_progress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		LoadtestController.getInstance().addListener(this);
		// The controller is a singleton, so the panel deregisters on dispose.
		addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				LoadtestController.getInstance().removeListener(LoadtestStatusPanel.this);
				stopClock();
			}
		});
	}

	@Override
	public void update(ProcessEvent event)
	{
		LoadtestController controller = LoadtestController.getInstance();
		switch (event.getType())
		{
		case LoadtestController.EVENT_STARTING:
			LoadtestResult result = controller.getTestResult();
			// A test without a result object shows an empty name rather than failing.
			_updater.updateLabel(_name_label, result == null ? "" : result.getName());
			_updater.updateLabel(_status_label, TextFactory.getText("LoadtestStatusPanel.starting"));
			// The bar is reset to 0 of 100 so that a new test does not show the previous test's
			// percentage.
			_updater.updateProgress(_progress, 0, 100);
			// startClock cancels any running timer first, so repeated starting events never leave
			// two timers refreshing at once.
			startClock();
			break;
		case LoadtestController.EVENT_STARTED:
			_updater.updateLabel(_status_label, TextFactory.getText("LoadtestStatusPanel.running"));
			break;
		case LoadtestController.EVENT_STOPPING:
			// A stopping event reporting 100 percent or more means the test has fully ended. Below
			// 100 the label reads "stopping" and the clock keeps ticking. For example, 60 shows
			// stopping and 100 shows stopped.
			_updater.updateLabel(_status_label, TextFactory.getText(event.getPercentFinished() >= 100
				? "LoadtestStatusPanel.stopped" : "LoadtestStatusPanel.stopping"));
			if (event.getPercentFinished() >= 100)
			{
				stopClock();
				// Run once after the timer is gone, so the final elapsed time and percentage are
				// shown and then left unchanged.
				refresh(controller);
			}
			break;
		case LoadtestController.EVENT_ERROR:
			_updater.updateLabel(_status_label, TextFactory.getText("LoadtestStatusPanel.error", event.getMessage()));
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the controller's elapsed time and the part of the test done.
	 */
	private void refresh(LoadtestController controller)
	{
		// Called from the timer thread as well as from events, so the panel may already be
		// disposed. In that case no update is queued.
		if (isDisposed())
			return;
		_updater.updateLabel(_time_label, DateUtil.toDurationString(controller.getElapsedTime(), 0));
		_updater.updateProgress(_progress, controller.getPercentageDone(), 100);
	}

	private synchronized void startClock()
	{
		stopClock();
		// A daemon thread does not keep the VM alive if the panel is never disposed. The thread
		// name makes it recognisable in thread dumps.
		_clock = new Timer("LoadtestStatusPanel clock", true);
		// A delay of 0 shows the time immediately, and each following tick comes 1000 ms after the
		// previous one.
		_clock.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// A tick that finds the panel disposed cancels its own task, which covers the case
				// where the dispose listener has not stopped the timer yet.
				if (isDisposed())
				{
					cancel();
					return;
				}
				refresh(LoadtestController.getInstance());
			}
		}, 0, 1000);
	}

	private synchronized void stopClock()
	{
		if (_clock != null)
		{
			_clock.cancel();
			// Clearing the field lets a later stopClock call do nothing and lets startClock create
			// a fresh timer.
			_clock = null;
		}
	}

	private final AsyncUpdater _updater = AsyncUpdater.getInstance();
	private final Label _name_label;
	private final Label _status_label;
	private final Label _time_label;
	private final ProgressBar _progress;
	private Timer _clock;
}
