/*
 * Shows the Java VM's memory use and refreshes it every second. The constructor builds a title,
 * two text labels, a usage bar and a collect button. It then schedules updateLabels on the daemon
 * Timer created with the panel, first at once and then every 1000 ms. Each tick reads the Runtime
 * figures, converts them to whole megabytes and hands the new texts and bar values to the
 * AsyncUpdater, which changes the widgets. The timer is cancelled in dispose, and also by the
 * first tick that finds the panel disposed.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.events.GarbageCollectionResponse;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Shows the memory of the VM: the heap in use, the heap reserved and the most it may grow to, with
 * a bar of the heap in use against that maximum, refreshed every second by a daemon timer. A
 * button asks the VM to collect its garbage.
 */
public class MemoryStatusPanel extends Composite
{
	/**
	 * @param title_font the default system font, made larger, for the title.
	 */
	public MemoryStatusPanel(Composite parent, Font title_font)
	{
		super(parent, SWT.NONE);
		// Two columns of natural width: the labels span both, and the bar shares a row with the
		// collect button.
		setLayout(new GridLayout(2, false));

		Label title = new Label(this, SWT.CENTER);
		title.setText(TextFactory.getText("Memory"));
		title.setFont(title_font);
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		_used_label = new Label(this, SWT.LEFT);
		_used_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_reserved_label = new Label(this, SWT.LEFT);
		_reserved_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		_usage_bar = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
		_usage_bar.setMinimum(0);
		// The bar's maximum is not fixed here, because each tick passes the current maximum heap
		// together with the value.
		_usage_bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button collect = new Button(this, SWT.PUSH);
		collect.setText(TextFactory.getText("MemoryStatusPanel.collect"));
		collect.setToolTipText(TextFactory.getText("MemoryStatusPanel.collect.tooltip"));
		// The button uses the shared GarbageCollectionResponse instance as its selection listener;
		// the panel itself does not trigger garbage collection.
		collect.addListener(SWT.Selection, GarbageCollectionResponse.INSTANCE);

		_timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				updateLabels();
			}
		}, 0, 1000);
	}

	/**
	 * Called by the timer; the widgets are changed through the AsyncUpdater.
	 */
	void updateLabels()
	{
		// Once the panel is disposed, the timer stops so no tick touches dead widgets.
		if (isDisposed())
		{
			_timer.cancel();
			return;
		}
		Runtime runtime = Runtime.getRuntime();
		long reserved = runtime.totalMemory();
		// Used memory is what is reserved minus what is free. For example, 512 MB reserved with
		// 200 MB free gives 312 MB used.
		long used = reserved - runtime.freeMemory();
		long max = runtime.maxMemory();
		_updater.updateLabel(_used_label, TextFactory.getText("MemoryStatusPanel.used", toMegabytes(used)));
		_updater.updateLabel(_reserved_label, TextFactory.getText("MemoryStatusPanel.reserved", toMegabytes(reserved), toMegabytes(max)));
		// Whole megabytes fit easily in an int, so the casts keep the bar within range for any
		// realistic heap.
		_updater.updateProgress(_usage_bar, (int)toMegabytes(used), (int)toMegabytes(max));
	}

	private static long toMegabytes(long bytes)
	{
		// Integer division rounds down, so 1,572,864 bytes (1.5 MB) shows as 1.
		return bytes / (1024L * 1024L);
	}

	@Override
	public void dispose()
	{
		// The timer is cancelled before the widgets are disposed. A tick already running is caught
		// by the isDisposed check in updateLabels.
		_timer.cancel();
		super.dispose();
	}

	private final AsyncUpdater _updater = AsyncUpdater.getInstance();
	private final Label _used_label;
	private final Label _reserved_label;
	private final ProgressBar _usage_bar;
	private final Timer _timer = new Timer("MemoryStatusPanel timer", true);
}
