/*
 * Builds one row per agent log file: a file label, a server name field and a combo that picks
 * either a new server or an existing server definition of the wizard's target result to replace.
 * Rows are created from the constructor's files in createControl and more are added through the
 * file dialog; each row is kept as a LogMerge in _merges. validate() runs at start-up, on every
 * name edit and after each addition, and it decides whether the page is complete.
 * createOperations() turns the rows into one merge operation each, with the licence check deciding
 * whether advanced metrics are kept. It also keeps every parser it makes in _parsers until
 * closeParsers() empties that list.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.privilege.PrivilegeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The settings of a manual merge of server agent logs into a load test result: for each log file,
 * the name of the server its metrics are stored under, and whether they replace the metrics of a
 * server the result already holds. More log files can be added. Without a server monitoring
 * licence only the licence-independent metrics are kept.
 */
public class MergeSettingsPage extends WizardPage {
    public MergeSettingsPage(ManualMergeWizard wizard, List<File> files) {
        super("MergeSettingsPage"); //$NON-NLS-1$
        _wizard = wizard;
        // The list is copied, so later changes to the caller's list don't reach the page.
        _initial_files = new ArrayList<File>(files);
        setTitle(TextFactory.getText("MergeSettingsPage.title"));
        setDescription(TextFactory.getText("MergeSettingsPage.description"));
    }

    /**
     * Asks the user for agent log files.
     *
     * @return the chosen files; empty when the user cancels.
     */
    public static List<File> getMoreLogFiles(Shell shell) {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
        dialog.setText(TextFactory.getText("MergeSettingsPage.choose_logs"));
        dialog.setFilterExtensions(new String[] { "*.log", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        List<File> files = new ArrayList<File>();
        // open() returns null on cancel; otherwise each chosen name is joined to the dialog's
        // folder.
        if (dialog.open() == null)
            return files;
        for (String name : dialog.getFileNames())
            files.add(new File(dialog.getFilterPath(), name));
        return files;
    }

    public void createControl(Composite parent) {
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout());

        _rows = new Composite(body, SWT.NONE);
        // Three columns: each row adds exactly three cells, in the order label, name and combo, so
        // the cells line up under the headers.
        _rows.setLayout(new GridLayout(3, false));
        _rows.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(_rows, SWT.NONE).setText(TextFactory.getText("MergeSettingsPage.log_file"));
        new Label(_rows, SWT.NONE).setText(TextFactory.getText("MergeSettingsPage.server_name"));
        new Label(_rows, SWT.NONE).setText(TextFactory.getText("MergeSettingsPage.replace"));
        for (File file : _initial_files)
            addRow(file);

        Button more = new Button(body, SWT.PUSH);
        more.setText(TextFactory.getText("MergeSettingsPage.add_logs"));
        more.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                for (File file : getMoreLogFiles(getShell()))
                    addRow(file);
                // Lays out the whole body again so the new rows get room, then checks the names
                // again, because new rows may repeat a name.
                _rows.getParent().layout(true, true);
                validate();
            }
        });

        setControl(body);
        validate();
    }

    private void addRow(File file) {
        Label label = new Label(_rows, SWT.NONE);
        label.setText(file.getName());
        label.setToolTipText(file.getPath());

        Text name = new Text(_rows, SWT.BORDER);
        name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        name.setText(defaultServerName(file));
        name.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validate();
            }
        });

        Combo replace = new Combo(_rows, SWT.READ_ONLY);
        replace.add(TextFactory.getText("MergeSettingsPage.new_server"));
        for (ServerMetricDefinition definition : getServerDefinitions())
            replace.add(definition.getName());
        replace.select(0);

        _merges.add(new LogMerge(file, name, replace));
    }

    /**
     * The server name a log gets at first: its file name without the extension.
     */
    static String defaultServerName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Takes off only the last extension: "web1.log" gives "web1" and "a.b.log" gives "a.b";
        // ".log", whose dot is at 0, and "web1", which has no dot, stay whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private List<ServerMetricDefinition> getServerDefinitions() {
        return _wizard._target.getDefinition().getServerDefinition().getServerMetricDefinitions();
    }

    /**
     * Every log needs a server name, and no two logs may use the same one.
     */
    private void validate() {
        Set<String> names = new HashSet<String>();
        String error = null;
        for (LogMerge merge : _merges) {
            String name = merge._name.getText().trim();
            // Names are compared after trimming, so "web" and " web " count as duplicates; the
            // first problem found stops the check.
            if (name.isEmpty())
                error = TextFactory.getText("MergeSettingsPage.no_name", merge._file.getName());
            else if (!names.add(name))
                error = TextFactory.getText("MergeSettingsPage.duplicate_name", name);
            if (error != null)
                break;
        }
        // With no rows the no-logs message replaces any other error, and the page stays
        // incomplete.
        if (_merges.isEmpty())
            error = TextFactory.getText("MergeSettingsPage.no_logs");
        setErrorMessage(error);
        setPageComplete(error == null);
    }

    /**
     * One merge operation for each log file.
     */
    public List<IUndoableOperation> createOperations() {
        boolean advanced = PrivilegeManager.getInstance().getLoadTestPrivileges().hasServerMonitoringSupport();
        List<ServerMetricDefinition> definitions = getServerDefinitions();
        List<IUndoableOperation> operations = new ArrayList<IUndoableOperation>();
        for (LogMerge merge : _merges) {
            int replaced = merge._replace.getSelectionIndex();
            // Combo index 0 means a new server; for example, index 2 replaces definitions.get(1).
            // This relies on the definitions being in the same order as when the row's combo was
            // filled.
            ServerMetricDefinition old_definition = replaced > 0 ? definitions.get(replaced - 1) : null;
            AgentLogParser parser = new AgentLogParser(merge._file, _wizard._target);
            _parsers.add(parser);
            // The name is trimmed in the same way as in validate(), so the server name used is the
            // one that was checked.
            operations.add(new AgentLogMergeOperationImplementation(parser, _wizard._target, old_definition,
                merge._name.getText().trim(), advanced));
        }
        return operations;
    }

    /**
     * Lets go of the parsers made for the merge, when the merge is cancelled.
     */
    public void closeParsers() {
        // Only empties the list; the parsers themselves are not touched here.
        _parsers.clear();
    }

    private static class LogMerge {
        LogMerge(File file, Text name, Combo replace) {
            _file = file;
            _name = name;
            _replace = replace;
        }

        final File _file;
        final Text _name;
        final Combo _replace;
    }

    private final ManualMergeWizard _wizard;
    private final List<File> _initial_files;
    private final List<LogMerge> _merges = new ArrayList<LogMerge>();
    private final List<AgentLogParser> _parsers = new ArrayList<AgentLogParser>();
    private Composite _rows;
}
