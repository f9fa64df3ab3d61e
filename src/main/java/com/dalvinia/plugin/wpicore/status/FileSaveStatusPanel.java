package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Shows completed out of scheduled save counts and the file being saved. It reads its counts
 * straight from the activator.
 */
public class FileSaveStatusPanel extends Composite
{
	/**
	 * @param title_font the default system font, adjusted to be slightly larger and bold, for use by labels.
	 */
	public FileSaveStatusPanel(Composite parent, Font title_font, FileSaveStatusActivator activator)
	{
		super(parent, SWT.NONE);

		// Must be set before getTotalStatusText and configureProgressBar below read the
		// activator's counters.
		_activator = activator;
		
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);
		
		final Label title = new Label(this, SWT.CENTER);
		title.setText(TextFactory.getText("FileSaveStatus.title"));
		title.setFont(title_font);
		final GridData title_layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		title_layout.horizontalSpan = 2;
		title.setLayoutData(title_layout);
		
		// Separate labels lined up with progress bars
		GridData left_col_layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		left_col_layout.grabExcessHorizontalSpace = false;
		left_col_layout.grabExcessVerticalSpace = false;
		GridData right_col_layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		right_col_layout.grabExcessHorizontalSpace = true;
		right_col_layout.grabExcessVerticalSpace = false;	// No more than we started with

		// Parsed once and reused. A pattern such as "{0} of {1}" with counts 3 and 5 gives "3 of
		// 5".
		_total_status_label_raw = new MessageFormat(TextFactory.getText("FileSaveStatus.label.files"));	// use raw and format arguments later
		_total_status_label = new Label(this, SWT.LEFT);
		_total_status_label.setText(getTotalStatusText());
		_total_status_label.setLayoutData(left_col_layout);
		// Created indeterminate, so configureProgressBar hides the bar whenever completed equals
		// scheduled, including 0 of 0 at construction.
		_total_progress = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH | SWT.INDETERMINATE);
		_total_progress.setMinimum(0);	// default values, so it will always be set up
		configureProgressBar();
		_total_progress.setLayoutData(right_col_layout);
		
		_active_file = new Label(this,SWT.LEFT);
		_active_file.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
		
		// currentlySaving needs this set before any save starts.
		_updater = AsyncUpdater.getInstance();
	}

	String getTotalStatusText()
	{
		// Reads the counters without locking. fileCountUpdated calls it while holding the
		// activator lock.
		return _total_status_label_raw.format( new Object[]{
			_activator._completed, _activator._scheduled} );
	}

	void currentlySaving(Repository repo)
	{
		_updater.updateLabel(_active_file,repo.getFilePath());
	}

	void configureProgressBar()
	{
		// This method builds on the assumption that this is only
		// called on the Swt-Thread, never on background threads.
		_total_progress.setMaximum(_activator._scheduled);
		_total_progress.setSelection(_activator._completed);

		// The bar is only hidden or shown when it carries the indeterminate style.
		if ((_total_progress.getStyle() & SWT.INDETERMINATE)
				== SWT.INDETERMINATE)
		{
			_total_progress.setVisible(
				_activator._completed != _activator._scheduled);
		}
	}

	void fileCountUpdated()
	{
		// asyncExec returns without waiting, so the save callbacks calling this do not block on
		// the UI thread.
		getDisplay().asyncExec( new Runnable()
		{
		public void run()
		{
			// Locks the activator so scheduled and completed are read as one consistent pair.
			synchronized (_activator)
			{
			_total_status_label.setText( getTotalStatusText() );

			// May change visibility once all are done.
			configureProgressBar();

			// "Done." is shown only when every scheduled save has completed.
			if ( _activator._scheduled == _activator._completed )
				_active_file.setText( TextFactory.getText("Done.") );

			// Once all are done, switch back to the memory view after a delay
			_activator.updateViewVisibility( getDisplay() );
			}
		}
		});
	}

	final FileSaveStatusActivator _activator;
	private AsyncUpdater _updater;
	final Label _total_status_label;
	final Label _active_file;
	private final MessageFormat _total_status_label_raw;
	private final ProgressBar _total_progress;
}
