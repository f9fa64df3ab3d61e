package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.vm.OOMMonitor;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows the metric storage queue sizes, refreshed by a daemon timer thread that never keeps the VM
 * alive.
 */
public class DiagnosticStatusPanel extends Composite
{
	/**
	 * @param title_font the default system font, adjusted to be slightly larger and bold, for use by labels.
	 */
	public DiagnosticStatusPanel(Composite parent, Font title_font)
	{
		super(parent, SWT.NONE);
		
		final GridLayout layout = new GridLayout(1, true);
		layout.marginTop = 1;
		setLayout(layout);
		
		final Label title = new Label(this, SWT.CENTER);
		title.setText(TextFactory.getText("Diagnostic_Summary"));
		title.setFont(title_font);
		title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	
		// see updateLabels - both counts are updated at one time so they don't leapfrog one another.
		_queue_size_label = new Label(this, SWT.LEFT);
		_queue_size_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		_alternate_queue_size_label = new Label(this, SWT.LEFT);
		_alternate_queue_size_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Timer-based queue-updater: after one second, refresh every 250ms.
		_timer.scheduleAtFixedRate(createTimerTask(), 1000, 250);
		
		setToolTipText(TextFactory.getText("DiagnosticStatusPanel.tooltip"));
	}

	/**
	 * @return a new task to update our labels
	 */
	private TimerTask createTimerTask() {
		return new TimerTask()
		{
			@Override
			public void run() {
				// Runs on the timer thread, so updateLabels changes widgets only through
				// AsyncUpdater.
				updateLabels();
			}
		};
	}

	/**
	 * Called by our timer every 250ms to update our labels 
	 */
	public void updateLabels()
	{
		// Once the panel is disposed, the timer is cancelled so no more ticks touch dead widgets.
		if(_queue_size_label.isDisposed()) {
			_timer.cancel();
			return;
		}


		//update MetricStorageService.eventsRemaining into _queue_size_label
		_updater.updateLabel(_queue_size_label, TextFactory.getText("DiagnosticStatusPanel.msql", MetricStorageService.getInstance().eventsRemaining()));

		// Each count is read fresh from the shared storage service on every tick.
		int alternate_queue_size = MetricStorageService.getInstance().alternateEventsRemaining();
		_updater.updateLabel( _alternate_queue_size_label,
			TextFactory.getText("DiagnosticStatusPanel.alternate_msql", alternate_queue_size));
		// On out-of-memory, show an error dialog once and stop the timer.
		if(OOMMonitor.getOOM() != null) {
			// The dialog is posted through the updater because it must open on the UI thread.
			_updater.schedule(new AsyncUpdateTarget() {
				@Override
				public void execute() {
					MessageDialog.openError(getShell(), TextFactory.getText("DiagnosticStatusPanel.oom_title"),
							TextFactory.getText("DiagnosticStatusPanel.oom_message"));
				}
			});
			// Cancelling after the first out-of-memory report keeps later ticks from posting
			// another dialog.
			_timer.cancel();
		}
	}
	
	private final AsyncUpdater _updater = AsyncUpdater.getInstance();
	private final Label _queue_size_label;
	private final Label _alternate_queue_size_label;
	
	/**
	 * Updates both counts at once from a timer, so they don't leapfrog one another.
	 */
	private Timer _timer = new Timer("DiagnosticStatusPanel timer", true);	
}
