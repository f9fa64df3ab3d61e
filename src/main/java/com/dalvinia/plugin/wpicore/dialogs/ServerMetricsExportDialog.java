/*
 * Lets the user choose a server metrics export format and a destination CSV file for a load test
 * result, then runs the export in a background job. The radio buttons set _selectedFormat and,
 * through updateFilename, rebuild the proposed file name. _file is set by a remembered export
 * location or by the Choose File button. okPressed confirms any overwrite, stores the path for
 * next time, and schedules a user-visible job that runs ServerMetricsExporter and reports success
 * or failure on the UI thread. It then closes this dialog without waiting for the job.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.report.statistics.ExportConfiguration;
import com.dalvinia.report.statistics.ExportFormat;
import com.dalvinia.report.statistics.ServerMetricsExporter;
import com.dalvinia.report.statistics.UserLevelAggregateExportStrategy;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for exporting server metrics to CSV file.
 * 
 * Allows users to select export format and destination file.
 */
public class ServerMetricsExportDialog extends TitleAreaDialog implements SelectionListener {

    /**
     * Destination file. It is null until a remembered export location or the Choose File dialog
     * provides one, and okPressed does nothing while it is null.
     */
    private File _file;
    private Button _dest;
    private ValidatedText _text;
    private LoadtestResult _result;
    private Button _timeSeriesRadio;
    private Button _userLevelRadio;
    /**
     * Starts as TIME_SERIES to match the radio button preselected in createDialogArea. Only the
     * radio listeners change it.
     */
    private ExportFormat _selectedFormat = ExportFormat.TIME_SERIES;

    /**
     * Create the dialog.
     * 
     * @param parentShell The parent shell
     * @param result The loadtest result containing server metrics to export
     */
    public ServerMetricsExportDialog(Shell parentShell, LoadtestResult result) {
        super(parentShell);
        _result = result;
    }

    @Override
    protected Control createContents(Composite parent) {
        // Title and message are set after super.createContents because the title area is created
        // there.
        Control contents = super.createContents(parent);
        setTitle(TextFactory.getText("Export_Server_Metrics"));
        String m = TextFactory.getText("ServerMetricsExportDialog.message", new Object[] { _result.getName() });
        setMessage(m, IMessageProvider.INFORMATION);
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        Composite body_wrapper = new Composite(composite, 0);
        body_wrapper.setLayout(new BorderLayout());
        // The body sits in a BorderLayout wrapper with 20-pixel margins. It holds the format group
        // above a two-column area with the label, the path field and the Choose File button.
        Composite _body = new Composite(body_wrapper, 0);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        _body.setLayout(layout);

        // Format selection group
       Group formatGroup = new Group(_body, 0);
        formatGroup.setText(TextFactory.getText("Select_Export_Format"));
        formatGroup.setLayout(new GridLayout(1, false));
        formatGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        
        // Time series format radio button
        _timeSeriesRadio = new Button(formatGroup, SWT.RADIO);
        _timeSeriesRadio.setText(TextFactory.getText("Export_Format_Time_Series"));
        _timeSeriesRadio.setSelection(true);
        _timeSeriesRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT sends a selection event to the radio being deselected as well as to the one
                // being selected, so each listener acts only when its own button is now selected.
                if (_timeSeriesRadio.getSelection()) {
                    _selectedFormat = ExportFormat.TIME_SERIES;
                    updateFilename();
                }
            }
        });
        
        // User-level aggregate format radio button
        _userLevelRadio = new Button(formatGroup, SWT.RADIO);
        _userLevelRadio.setText(TextFactory.getText("Export_Format_User_Level_Aggregate"));
        _userLevelRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (_userLevelRadio.getSelection()) {
                    _selectedFormat = ExportFormat.USER_LEVEL_AGGREGATE;
                    updateFilename();
                }
            }
        });
        
        // Disable user-level option if not applicable
        UserLevelAggregateExportStrategy aggStrategy = new UserLevelAggregateExportStrategy();
        // When the aggregate strategy reports this result as not applicable, the user-level radio
        // is disabled and given an explanatory tooltip, leaving time series as the only choice.
        if (!aggStrategy.isApplicable(_result, null)) {
            _userLevelRadio.setEnabled(false);
            _userLevelRadio.setToolTipText(
                TextFactory.getText("UserLevelExport.no_data.message"));
        }
        
        // File selection
        Composite top = new Composite(_body, 0);
        top.setLayout(new GridLayout(2, false));
        top.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        
        Label label = new Label(top, 0);
        label.setText(TextFactory.getText("Select_the_destination_file:"));
        label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
        
        _text = new ValidatedText(top, SWT.BORDER);
        _text.setEditable(false); // Text field is read-only - filename comes from Choose File dialog
        _text.setPreferredWidth(40);
        
        // Use the stat file location property as the base directory, but generate filename based on results file name
        String name = SystemProperties.getInstance().getExportStatFile();
        // A file is proposed only when a non-empty path is remembered. Otherwise the field stays
        // blank, and the user must choose a file before OK does anything.
        if (name != null && !name.isEmpty()) {
            // Only the directory of the remembered path is reused. A bare remembered name gives a
            // null parent, and the new File then resolves relative to the working directory.
            File dir = new File(name).getParentFile();
            // Generate filename based on results file name
            String filename = ServerMetricsExporter.generateFilename(_result.getName());
            _file = new File(dir, filename);
            _text.setText(_file.getAbsolutePath());
        }
        _text.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
        
        _dest = new Button(top, SWT.PUSH);
        _dest.setText(TextFactory.getText("Choose_File..."));
        _dest.addSelectionListener(this);
        _dest.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        _body.layout();
        return composite;
    }

    @Override
    protected void okPressed() {
        // Without a destination, OK is ignored and the dialog stays open.
        if (_file != null) {
            boolean ok = true;
            // An existing file needs confirmation in FileExistsDialog. Any answer other than OK
            // leaves this dialog open so another file can be chosen.
            if (_file.exists()) {
                ok = false;
                FileExistsDialog dlg = new FileExistsDialog(getShell(), _file.getAbsolutePath());
                if (dlg.open() == OK) {
                    ok = true;
                }
            }
            if (ok) {
                // Save the destination file path
                SystemProperties.getInstance().setExportStatFile(_file.getAbsolutePath());
                
                // Create configuration and export
                ExportConfiguration config = new ExportConfiguration(
                    _selectedFormat,
                    _file,
                    ServerMetricsExporter.sanitizeFilename(_result.getName()),
                    true
                );
                
                // Perform the export
                final Display display = getShell().getDisplay();
                // The path stored just above is where the next dialog takes its directory from.
                // The export runs in a Job so the UI thread is not blocked, and the job captures
                // config, _result and _file.
                Job exportJob = new Job(TextFactory.getText("Exporting_Server_Metrics")) {
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        try {
                            // The task has no fixed amount of work, and the finally block ends it
                            // on success and on failure alike.
                            monitor.beginTask(TextFactory.getText("Exporting_Server_Metrics"), IProgressMonitor.UNKNOWN);
                            
                            ServerMetricsExporter exporter = new ServerMetricsExporter(_result, config);
                            exporter.export();
                            
                            // Job code runs off the UI thread, so the success message is posted
                            // with asyncExec. It is parented to the workbench window because this
                            // dialog closes right after scheduling.
                            display.asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    MessageDialog.openInformation(
                                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                        TextFactory.getText("Export_Complete"),
                                        TextFactory.getText("ServerMetricsExport.success", new Object[] { _file.getAbsolutePath() })
                                    );
                                }
                            });
                            
                            return Status.OK_STATUS;
                        } catch (IOException e) {
                            // A failure is reported twice: a DetailedErrorDialog posted to the UI
                            // thread, and an ERROR status carrying the exception that the job
                            // returns to the job framework.
                            display.asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    DetailedError err = new DetailedError(
                                        TextFactory.getText("Error_Saving_File"),
                                        TextFactory.getText("Error_Saving_File"),
                                        TextFactory.getText("An_error_occurred_saving_file", new Object[] { _file.getAbsolutePath() }),
                                        TextFactory.getText("export-error.message", new Object[] { _result.getName(), _file.getAbsolutePath() }),
                                        new String[] { TextFactory.getText("export-error.solution1"),
                                            TextFactory.getText("export-error-solution2") }
                                    );
                                    DetailedErrorDialog dlg = new DetailedErrorDialog(
                                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                        err
                                    );
                                    dlg.open();
                                }
                            });
                            return new Status(
                                IStatus.ERROR,
                                "com.dalvinia.plugin.wpicore",
                                "Export failed: " + e.getMessage(),
                                e
                            );
                        } finally {
                            monitor.done();
                        }
                    }
                };
                // Marked as user-initiated so the workbench shows the export's progress to the
                // user.
                exportJob.setUser(true);
                exportJob.schedule();
                
                // The dialog closes with OK right after scheduling. The export outcome is reported
                // only by the job's own dialogs.
                setReturnCode(OK);
                close();
            }
        }
    }

    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == _dest) {
            // Save-mode dialog that proposes generateFilename's default name and filters to CSV or
            // all files. Cancel or an empty path keeps the current choice.
            FileDialog saveDialog = new FileDialog(getShell(), SWT.SAVE);
            saveDialog.setText(TextFactory.getText("Select_the_destination_file:"));
            
            // Generate default filename based on results file name
            String defaultName = ServerMetricsExporter.generateFilename(_result.getName());
            saveDialog.setFileName(defaultName);
            
            String[] filterExtensions = new String[] { "*.csv", "*.*" };
            saveDialog.setFilterExtensions(filterExtensions);
            
            String selectedFile = saveDialog.open();
            if (selectedFile != null && !selectedFile.isEmpty()) {
                _file = new File(selectedFile);
                // The field shows the path exactly as the dialog returned it, while the other code
                // paths show the absolute path.
                _text.setText(selectedFile);
            }
        }
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        // Not used
    }
    
    /**
     * Update the filename when the export format changes.
     */
    private void updateFilename() {
        // Does nothing until a destination exists, so a format switch made before any file is
        // chosen only changes _selectedFormat.
        if (_file != null) {
            String dir = _file.getParent();
            String baseName = ServerMetricsExporter.sanitizeFilename(_result.getName());
            String suffix = _selectedFormat.getFilenameSuffix();
            // The whole name is rebuilt in the same directory, so a name picked in the file dialog
            // is replaced. For example, a sanitized name run1 becomes run1-server-metrics followed
            // by the format's suffix and .csv.
            String newFilename = baseName + "-server-metrics" + suffix + ".csv";
            _file = new File(dir, newFilename);
            _text.setText(_file.getAbsolutePath());
        }
    }
    
    /**
     * Get the selected export format.
     * 
     * @return The selected ExportFormat
     */
    public ExportFormat getSelectedFormat() {
        // Holds the last radio choice and can still be read after the dialog has closed.
        return _selectedFormat;
    }
}
