/*
 * Lets the user pick an export format and a destination file for one load test result, then runs
 * the export in a background job. createDialogArea builds two format radio buttons and pre-fills
 * the destination from a stored system property. It disables the aggregate button when the
 * analysis finds no user levels or throws. The Choose button is handled in widgetSelected, which
 * sets _file and the read-only text together. okPressed confirms overwriting an existing file and
 * saves the path back to the property. It then schedules a job that writes the file and reports
 * success or an IOException on the display thread, and closes the dialog without waiting.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.report.statistics.ExportConfiguration;
import com.dalvinia.report.statistics.ExportFormat;
import com.dalvinia.report.statistics.UserMetricsExporter;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.io.IOException;
import java.util.List;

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
 * Dialog box that provides support for exporting a user metrics report to a file.
 *
 */
public class StatisticsExportDialog extends TitleAreaDialog implements SelectionListener {

    /**
     * The load test result that will be exported.
     */
    private LoadtestResult _result;

    /**
     * The text field that provides the destination file path.
     */
    private ValidatedText _text;

    /**
     * The button that provides the ability to choose the destination file.
     */
    private Button _dest;

    /**
     * Destination file. It is null until a stored path or the file chooser supplies one, and
     * okPressed does nothing while it is null.
     */
    private File _file;

    /**
     * Radio button for time series format
     */
    private Button _timeSeriesRadio;

    /**
     * Radio button for user level aggregate format
     */
    private Button _userLevelRadio;

    /**
     * Currently selected export format
     */
    private ExportFormat _selectedFormat = ExportFormat.TIME_SERIES;

    /**
     * Only stores the result; the widgets are built later, when the dialog framework calls
     * createContents.
     */
    public StatisticsExportDialog(Shell parentShell, LoadtestResult result) {
        super(parentShell);

        // Grab the load test result
        this._result = result;
    }

    @Override
    protected Control createContents(Composite parent) {
        // super.createContents must run first because it builds the title area that setTitle and
        // setMessage write into.
        Control c = super.createContents(parent);

        setTitle(TextFactory.getText("Export_Metrics"));
        // The message text takes the result's name as its single format argument.
        setMessage(TextFactory.getText("StatisticsExportDialog.message", new Object[] { _result.getName() }), IMessageProvider.INFORMATION);

        return c;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);

        // The parent composite is a border layout so that the contents can have a margin
        Composite body_wrapper = new Composite(composite, SWT.NONE);
        body_wrapper.setLayout(new BorderLayout());

        Composite _body = new Composite(body_wrapper, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        // Adds 20 pixels of margin on every side, inside the border-layout wrapper.
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        _body.setLayout(layout);

        // Create group for export format selection
        Group formatGroup = new Group(_body, SWT.NONE);
        formatGroup.setText(TextFactory.getText("Select_Export_Format"));
        formatGroup.setLayout(new GridLayout(1, false));
        formatGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

        // Time series radio button
        _timeSeriesRadio = new Button(formatGroup, SWT.RADIO);
        _timeSeriesRadio.setText(TextFactory.getText("Export_Format_Time_Series"));
        // This default must agree with the initial value of _selectedFormat, because no event
        // fires for a selection made in code.
        _timeSeriesRadio.setSelection(true); // Default selected
        _timeSeriesRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT sends the selection event both to the radio being selected and to the one
                // being deselected, so the check keeps only the newly selected button's format.
                if (_timeSeriesRadio.getSelection()) {
                    _selectedFormat = ExportFormat.TIME_SERIES;
                    Debug.log.out("StatisticsExportDialog: Selected TIME_SERIES format");
                }
            }
        });

        // User level aggregate radio button
        _userLevelRadio = new Button(formatGroup, SWT.RADIO);
        _userLevelRadio.setText(TextFactory.getText("Export_Format_User_Level_Aggregate"));
        _userLevelRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (_userLevelRadio.getSelection()) {
                    _selectedFormat = ExportFormat.USER_LEVEL_AGGREGATE;
                    Debug.log.out("StatisticsExportDialog: Selected USER_LEVEL_AGGREGATE format");
                }
            }
        });

        // Check if user level data is available
        try {
            // The analysis is built only to learn whether any user levels exist; a null or empty
            // list disables the aggregate option, with a tooltip giving the reason.
            LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(_result);
            List<UserLevel> userLevels = analysisFacade.getAnalysisUserLevels();
            if (userLevels == null || userLevels.isEmpty()) {
                _userLevelRadio.setEnabled(false);
                _userLevelRadio.setToolTipText(TextFactory.getText("UserLevelExport.no_data.message"));
            }
        } catch (Exception e) {
            // If we can't determine user levels, disable the option
            _userLevelRadio.setEnabled(false);
            // While this button is disabled it cannot be selected, so _selectedFormat stays
            // TIME_SERIES from the default radio.
            _userLevelRadio.setToolTipText(TextFactory.getText("UserLevelExport.data_check_failed"));
        }

        Composite top = new Composite(_body, SWT.NONE);
        top.setLayout(new GridLayout(2, false));
        top.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

        Label label = new Label(top, SWT.NONE);
        label.setText(TextFactory.getText("Select_the_destination_file:"));
        label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));

        _text = new ValidatedText(top, SWT.BORDER);
        // Not editable, so the path changes only through the chooser, which keeps _text and _file
        // in step.
        _text.setEditable(false);
        _text.setPreferredWidth(40);
        // Returns the path remembered from the last export. An empty string leaves _file null, so
        // OK is ignored until a file is chosen.
        String name = SystemProperties.getInstance().getExportStatFile();

        if(!(name.equals("")))
            _file = new File(name);

        _text.setText(name);
        _text.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

        _dest = new Button(top, SWT.PUSH);
        _dest.setText(TextFactory.getText("Choose_File..."));
        // The click is handled by this dialog's own widgetSelected, which checks that the source
        // is _dest.
        _dest.addSelectionListener(this);
        _dest.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

        _body.layout();

        return composite;
    }

    @Override
    public boolean close() {
        // Only delegates to the superclass.
        return super.close();
    }

    /**
     * Returns an empty string whatever title createContents has set.
     */
    public String getTitle() {
        return "";
    }

    @Override
    protected void okPressed() {
        // With no destination chosen, pressing OK does nothing and the dialog stays open.
        if (_file != null) {
            boolean ok = true;
            if (_file.exists()) {
                ok = false;
                FileExistsDialog dlg = new FileExistsDialog(getShell(), _file.getAbsolutePath());
                int r = dlg.open();
                // A return of 0 from FileExistsDialog counts as consent to overwrite; any other
                // value leaves ok false and keeps the dialog open.
                if (r == 0) {
                    ok = true;
                }
            }
            if (ok) {
                // The path is saved before the export starts, so it is pre-filled next time even
                // if the export then fails.
                SystemProperties.getInstance().setExportStatFile(_file.getAbsolutePath());

                // Create export configuration with selected format and destination file
                final ExportConfiguration config = new ExportConfiguration(_selectedFormat, _file, _result.getName(), true);

                // The display is captured here on the UI thread, because the job runs on a worker
                // thread after this dialog's shell has been closed.
                final Display display = getShell().getDisplay();
                Job exportJob = new Job(TextFactory.getText("Exporting_User_Metrics")) {
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        try {  
                            // IProgressMonitor.UNKNOWN gives indeterminate progress, since the
                            // exporter reports no work amount.
                            monitor.beginTask(TextFactory.getText("Exporting_User_Metrics"), IProgressMonitor.UNKNOWN);
                            Debug.log.out("StatisticsExportDialog: Creating config with format = " + config.getFormat());
                            // Create UserMetricsExporter with configuration and perform export
                            UserMetricsExporter exporter = new UserMetricsExporter(
                                _result,
                                config.getDestination(), 
                                config);
                            exporter.export();
                            
                            // Success - show completion message on UI thread
                            display.asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    MessageDialog.openInformation(
                                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                        TextFactory.getText("Export_Complete"),
                                        TextFactory.getText("UserMetricsExport.success", 
                                            new Object[] { config.getDestination().getAbsolutePath() })
                                    );
                                }
                            });
                            
                            return Status.OK_STATUS;
                        } catch (IOException e) {
                            // Only an IOException gets a dialog for the user; any other exception
                            // falls through to the next catch and is only logged.
                            Debug.log.out("UserMetricsExporter error", e);
                            
                            // Show detailed error dialog on UI thread
                            display.asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    DetailedError err = new DetailedError(
                                        TextFactory.getText("Error_Saving_File"),
                                        TextFactory.getText("Error_Saving_File"), 
                                        TextFactory.getText("An_error_occurred_saving_file",
                                            new Object[]{ config.getDestination().getAbsolutePath() }),
                                        TextFactory.getText("export-error.message",
                                            new Object[]{ _result.getName(), config.getDestination().getAbsolutePath() }),
                                        new String[] {
                                            TextFactory.getText("export-error.solution1"),
                                            TextFactory.getText("export-error-solution2")
                                        } );
                                    DetailedErrorDialog dlg = new DetailedErrorDialog(
                                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                                        err);
                                    dlg.open();
                                }
                            });
                            
                            // Failures return CANCEL_STATUS rather than an error status, so the
                            // user sees only the dialog queued above.
                            return Status.CANCEL_STATUS;
                        } catch (Exception e) {
                            Debug.log.out("Unexpected error during user metrics export", e);
                            return Status.CANCEL_STATUS;
                        } finally {
                            // Runs on the success path and on both failure paths, so the progress
                            // task is always ended.
                            monitor.done();
                        }
                    }
                };
                
                // Marks the job as user-initiated, so its progress is shown to the user.
                exportJob.setUser(true);
                exportJob.schedule();

                // Close the dialog immediately
                setReturnCode(OK);
                // The dialog closes straight after scheduling; the job carries on independently
                // and reports its outcome through its own dialogs.
                close();
            }
        }
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Radio buttons use their own adapters, so this check only separates clicks on the Choose
        // button.
        if(e.getSource() == _dest) {
            FileDialog saveDialog = new FileDialog(getShell(), SWT.SAVE);
            saveDialog.setText(TextFactory.getText("Select_the_destination_file:"));
            // The filters guide the choice but do not enforce an extension; the chosen name is
            // used as typed.
            String[] filterExtensions = new String[]{"*.csv", "*.xls", "*.*"};
            saveDialog.setFilterExtensions(filterExtensions);
            String selectedFile = saveDialog.open();
            // FileDialog.open returns null on cancel; the previous file and text are then kept
            // unchanged.
            if (selectedFile == null || selectedFile.equals("")) {
                // User has cancelled a file selection
            } else {
                _file = new File(selectedFile);
                _text.setText(selectedFile);
            }
        }
    }

    /**
     * Not used; the Choose button acts only on normal selection.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

}
