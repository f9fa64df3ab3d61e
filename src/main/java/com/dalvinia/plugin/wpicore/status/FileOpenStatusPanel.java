/*
 * Shows repository-open progress as a two-column panel: a title across the top, a files-done label
 * beside a bar for overall progress, and a fixed label beside a bar for the current file in
 * thousands of bytes. The panel registers itself with RepositoryManager when built. The open
 * callbacks push label and bar changes through AsyncUpdater rather than touching the widgets
 * directly.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.NumberFormatter;

import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class FileOpenStatusPanel extends Composite implements OpenProgressListener
{
	/**
	 * @param title_font the default system font, adjusted to be slightly larger and bold, for use by labels.
	 */
	public FileOpenStatusPanel(Composite parent, Font title_font)
	{
		super(parent, SWT.NONE);
		
		// Two columns of unequal width, with labels on the left and bars on the right.
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);
		
		final Label title = new Label(this, SWT.CENTER);
		title.setText(TextFactory.getText("FileOpenStatus.title"));
		title.setFont(title_font);
		final GridData title_layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		// The title spans both columns.
		title_layout.horizontalSpan = 2;
		title.setLayoutData(title_layout);
		
		// Separate labels lined up with progress bars
		GridData left_col_layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		left_col_layout.grabExcessHorizontalSpace = false;
		left_col_layout.grabExcessVerticalSpace = false;
		GridData right_col_layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		right_col_layout.grabExcessHorizontalSpace = true;
		right_col_layout.grabExcessVerticalSpace = false;	// No more than we started with

		_total_status_label = new Label(this, SWT.LEFT);
		// Formatting with zero counts plus two spaces gives the label a starting width with room
		// for larger counts.
		_total_status_label.setText(TextFactory.getText("FileOpenStatus.label.files",0,0) + "  ");	// Extra for default size
		_total_status_label.setLayoutData(left_col_layout);
		// The unformatted pattern is kept for MessageFormat in fileProgress.
		_total_status_label_raw = TextFactory.getText("FileOpenStatus.label.files");	// use raw and format arguments later
		_total_progress = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
		// A range of 0 to 1 with selection 0 leaves the bar valid and empty before the first
		// progress callback.
		_total_progress.setMinimum(0);	// default values, so it will always be set up
		_total_progress.setMaximum(1);
		_total_progress.setSelection(0);
		_total_progress.setLayoutData(right_col_layout);
		
		final Label file_status_label = new Label(this, SWT.LEFT);
		// This label is not stored and never updated; its text only sizes the left column.
		file_status_label.setText(NumberFormatter.formatAsBytesString("")); // extra for default size
		file_status_label.setLayoutData(left_col_layout);
		_file_progress = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
		_file_progress.setMinimum(0);
		_file_progress.setMaximum(1);
		_file_progress.setSelection(0);
		_file_progress.setLayoutData(right_col_layout);				
		
		RepositoryManager.getInstance().addOpenProgressListener(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void fileError(final Repository repo, final IOException exception)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void fileProgress(final int files_completed, final int total_files)
	{
		// For 3 of 10 files the pattern receives 3 and 10, and the bar gets a range of 10 with 3
		// selected.
		Object[] arguments = {files_completed, total_files};
		String progress_text = MessageFormat.format(_total_status_label_raw, arguments);
		
		_updater.updateLabel(_total_status_label, progress_text);
		_updater.updateProgress(_total_progress, files_completed, total_files);
	}

	/**
	 * {@inheritDoc}
	 */
	public void openBytesProgress(final int bytes_read, final long total_bytes)
	{
		// Current file progress, in thousands of bytes
		_updater.updateProgress(_file_progress,bytes_read/1000,(int) total_bytes/1000);

		// The update above scales both values by 1000, so 2,500 of 10,000 bytes shows as 2 of 10;
		// yielding then lets other threads run between callbacks.
		Thread.yield();
	}
	
	private AsyncUpdater _updater = AsyncUpdater.getInstance();
	private Label _total_status_label;
	private String _total_status_label_raw;
	private ProgressBar _total_progress;
	private ProgressBar _file_progress;
}
