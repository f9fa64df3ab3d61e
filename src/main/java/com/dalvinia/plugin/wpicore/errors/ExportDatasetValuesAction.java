/*
 * Exports the dataset-sourced parameter substitution values found in a load test's errors to a CSV
 * file, one row per substitution rather than one per error. The constructor subscribes to the
 * workbench part's selection provider, and setLoadtestSelection supplies the error list that
 * decides whether the action is enabled. run snapshots that list, asks for a target file and does
 * the scanning and writing under the busy-cursor progress service. It then reports the row count
 * in a dialog on the calling thread. dispose must be called to unsubscribe the listener added in
 * the constructor.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.ParameterSubstitution;
import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Export action that writes all dataset (CSV) parameter substitution values
 * used in playback errors to a CSV file. Each row represents a single
 * dataset column value used in an error, rather than one row per error.
 */
public class ExportDatasetValuesAction extends Action {
	/**
	 * Registers the listener before evaluating the current selection, so later selection changes
	 * keep re-running updateSelection until dispose removes it.
	 */
	public ExportDatasetValuesAction(IWorkbenchPart source) {
		super(TextFactory.getText("ExportDatasetValuesAction.name"));
		
		_source = source;
		_source_provider = source.getSite().getSelectionProvider();
		_source_provider.addSelectionChangedListener(_listener);
		
		updateSelection(_source_provider.getSelection());
	}
	
	@Override
	public void run() {
		// The action can still be triggered while no load test is selected, so this guard shows a
		// message instead of opening an empty export.
		if (_errors == null || _errors.isEmpty()) {
			MessageDialog.openInformation(_source.getSite().getShell(),
					TextFactory.getText("ExportDatasetValuesAction.title"),
					TextFactory.getText("ExportDatasetValuesAction.no_errors"));
			return;
		}

		FileDialog dialog = new FileDialog(_source.getSite().getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[]{"*.csv", "*.*"});
		dialog.setFilterNames(new String[]{"CSV Files (*.csv)", "All Files (*.*)"});
		dialog.setFileName(TextFactory.getText("ExportDatasetValuesAction.default_filename"));
		// Makes the save dialog ask for confirmation when the chosen file already exists.
		dialog.setOverwrite(true);

		String path = dialog.open();
		// A null path means the user cancelled the file dialog, so nothing is written.
		if (path == null) {
			return;
		}

		final File output_file = new File(path);
		// The loops iterate this copy, so a selection change that replaces _errors during the
		// export does not alter the list being walked.
		final List<com.webperfcenter.util.Error> errors_to_export = new ArrayList<>(_errors);

		// Counters for export results (thread-safe for progress monitor)
		final AtomicInteger export_count = new AtomicInteger(0);    // Total rows exported
		// Only ever set equal to export_count after the write loop, so both counters hold the same
		// number.
		final AtomicInteger unique_count = new AtomicInteger(0);    // Rows reported in the status message

		try {
			_source.getSite().getWorkbenchWindow().getWorkbench().
				getProgressService().busyCursorWhile(new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							// Total work equals the error count, but worked(1) is reported only in
							// the second pass and only for PlaybackErrors that have substitutions.
							monitor.beginTask(TextFactory.getText("Exporting..."), errors_to_export.size());

							// First pass - check if any dataset values exist
							boolean has_dataset_values = false;
							// This pass stops at the first dataset substitution; if there is none,
							// the file is never opened, so an existing file at the path is left
							// untouched.
							for (com.webperfcenter.util.Error err: errors_to_export) {
								if (monitor.isCanceled()) {
									throw new InterruptedException();
								}

								if (!(err instanceof PlaybackError)) {
									continue;
								}

								PlaybackError pe = (PlaybackError)err;
								ParameterSubstitutionList subs = pe.getSubstitutions();

								if (subs == null || subs.isEmpty()) {
									continue;
								}

								for (ParameterSubstitution sub: subs.asList()) {
									// Comparing from the literal side means a substitution with a
									// null source is simply skipped.
									if ("Dataset".equals(sub.getSource())) {
										has_dataset_values = true;
										break;
									}
								}

								if (has_dataset_values) {
									break;
								}
							}

							// Returning here leaves export_count at 0, which makes the caller show
							// the no-dataset-values message instead of the done status.
							if (!has_dataset_values) {
								return; // No dataset values to export - will show message in main thread
							}

							// Write CSV - each row is a single dataset column value
							PrintStream csv = null;
							try {
								// FileOutputStream truncates an existing file. The charset-taking
								// constructor can throw UnsupportedEncodingException, which the
								// IOException catch below handles.
								csv = new PrintStream(
									new BufferedOutputStream(new FileOutputStream(output_file)),
									false,
									"UTF-8"
								);

								// Add UTF-8 BOM for better Excel compatibility
								csv.write(new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF});

								// Write headers
								csv.print(csvQuote("Time"));
								// The six header columns must stay in the same order as the six
								// fields printed for each data row.
								csv.print("," + csvQuote("Dataset"));
								csv.print("," + csvQuote("Column"));
								csv.print("," + csvQuote("Value"));
								csv.print("," + csvQuote("Error Description"));
								csv.print("," + csvQuote("Details"));
								csv.println();

								// Write data rows - one row per dataset column value
								for (com.webperfcenter.util.Error err: errors_to_export) {
									if (monitor.isCanceled()) {
										throw new InterruptedException();
									}

									if (!(err instanceof PlaybackError)) {
										continue;
									}

									PlaybackError pe = (PlaybackError)err;
									ParameterSubstitutionList subs = pe.getSubstitutions();

									if (subs == null || subs.isEmpty()) {
										continue;
									}

									// Write one row per dataset column value (avoids embedded newlines)
									for (ParameterSubstitution sub: subs.asList()) {
										if (!"Dataset".equals(sub.getSource())) {
											continue;
										}

										// Null names and values become empty strings so every row
										// keeps all six columns.
										String dataset_name = sub.getDatasetName() != null ? sub.getDatasetName() : "";
										String column_name = sub.getColumnName() != null ? sub.getColumnName() : "";
										String value = sub.getSubstitutedValue() != null ? sub.getSubstitutedValue() : "";

										// Write error info and this dataset value
										String time = DateUtil.toElapsedTimeString(pe.getTime(), 1);
										csv.print(csvQuote(time));
										csv.print("," + csvQuote(dataset_name));
										csv.print("," + csvQuote(column_name));
										csv.print("," + csvQuote(value));
										csv.print("," + csvQuote(err.getDescription() != null ? err.getDescription() : ""));
										// A null long description needs no check here because
										// csvQuote turns null into an empty quoted field.
										csv.print("," + csvQuote(err.getLongDescription()));
										csv.println();

										// One increment per dataset substitution. For example, an
										// error with three dataset substitutions and another with
										// two yield five rows and a count of 5.
										export_count.incrementAndGet();
									}

									// Reported only after the error's substitutions are written;
									// errors skipped by the continue statements above add no
									// progress.
									monitor.worked(1);
								}

								// Set unique count (same as exported since no duplicates)
								unique_count.set(export_count.get());
							} finally {
								// Closing also flushes the buffered stream. It runs on
								// cancellation as well, leaving a partial file behind.
								if (csv != null) {
									csv.close();
								}
							}
						} catch (IOException e) {
							// busyCursorWhile only lets InvocationTargetException and
							// InterruptedException out, so I/O failures are wrapped and unwrapped
							// again in the catch below.
							throw new InvocationTargetException(e);
						} finally {
							// Runs on normal completion, the early return, cancellation and
							// failure alike.
							monitor.done();
						}
					}
				});

			// Read counters after progress monitor completes
			int exported = export_count.get();
			// busyCursorWhile blocks until the runnable finishes, so the counters are final when
			// read here.
			int unique = unique_count.get();

			// Show status message in main thread (not progress monitor thread)
			if (exported == 0) {
				MessageDialog.openInformation(_source.getSite().getShell(),
						TextFactory.getText("ExportDatasetValuesAction.title"),
						TextFactory.getText("ExportDatasetValuesAction.no_dataset_values"));
			} else {
				// The first number is the written row count, and the second is the size of the
				// current _errors list, not of the exported snapshot.
				MessageDialog.openInformation(_source.getSite().getShell(),
						TextFactory.getText("ExportDatasetValuesAction.done"),
						TextFactory.getText("ExportDatasetValuesAction.done_status",
								new Object[]{Integer.valueOf(unique), Integer.valueOf(_errors.size())}));
			}
		} catch (InvocationTargetException e) {
			// The dialog text and status come from the wrapped cause, which is the IOException
			// thrown while writing.
			ErrorDialog.openError(_source.getSite().getShell(),
								  TextFactory.getText("ExportDatasetValuesAction.failed"),
								  null,
								  new Status(IStatus.ERROR,
											 "com.dalvinia.wpicore",
											 e.getCause().getLocalizedMessage(),
											 e.getCause()));
		} catch (InterruptedException e) {
			// User cancelled the operation
			return;
		}
	}
	
	/**
	 * Quotes a string for CSV format.
	 * 
	 * @param value The string to quote
	 * @return The quoted string
	 */
	private static String csvQuote(String value) {
		// Doubles embedded quotes and turns each CR, LF or CRLF into one space, so every row stays
		// on one line. For example, a"b followed by a newline and c becomes "a""b c", and null
		// becomes "".
		if (value == null) {
			return "\"\"";
		}
		
		// Replace any quotes with double quotes
		String escaped = value.replace("\"", "\"\"");
		
		// Replace newlines with spaces
		escaped = escaped.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
		
		return "\"" + escaped + "\"";
	}
	
	public void dispose() {
		// Must be called when the owning part goes away; otherwise the provider keeps a reference
		// to this action.
		_source_provider.removeSelectionChangedListener(_listener);
	}
	
	/**
	 * A null selection, or a selection without a result, clears both fields and so disables the
	 * action.
	 */
	public void setLoadtestSelection(iLoadtestSelection selection) {
		if (selection != null) {
			_result = selection.getResult();
			_errors = _result != null ? _result.getErrors() : null;
		} else {
			_result = null;
			_errors = null;
		}
		
		updateEnabled();
	}
	
	/**
	 * Every branch ends in updateEnabled, so the state of the selected error never changes
	 * enablement; only _errors does.
	 */
	protected void updateSelection(ISelection selection) {
		if (selection instanceof PlaybackErrorSelection) {
			PlaybackError error = ((PlaybackErrorSelection)selection)._error;
			
			if (error != null) {
				ParameterSubstitutionList subs = error.getSubstitutions();
				
				if (subs != null && !subs.isEmpty()) {
					for (ParameterSubstitution sub: subs.asList()) {
						if ("Dataset".equals(sub.getSource())) {
							updateEnabled();
							return;
						}
					}
				}
			}
		}
		
		updateEnabled();
	}
	
	private void updateEnabled() {
		// Enabled exactly when a non-empty error list has been supplied by setLoadtestSelection.
		setEnabled(_errors != null && !_errors.isEmpty());
	}
	
	// Private fields
	private final IWorkbenchPart _source;
	private final ISelectionProvider _source_provider;
	
	/**
	 * Created with the instance so the same object is both added in the constructor and removed in
	 * dispose.
	 */
	private final ISelectionChangedListener _listener = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			updateSelection(event.getSelection());
		}
	};
	
	/**
	 * Kept only as the source of _errors; run reads the list, not this result.
	 */
	private LoadtestResult _result = null;
	private List<com.webperfcenter.util.Error> _errors = null;
}
