/*
 * A statistics panel that shows one load-test result, with a title row holding refresh and export
 * buttons, a TestItemChooser below it, and a MetricSetTable filling the centre. setTestResults
 * stores the result, fills the chooser and shows the test-summary metric set. After that, each
 * chooser callback swaps the table to the metric set of the chosen item, looked up in the result's
 * set map by the definition's set id. Those callbacks read _result, so setTestResults has to run
 * before any of them. The export button writes the set on show to a CSV file chosen by the user,
 * and refresh reloads the table.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.novocode.naf.swt.custom.FramedComposite;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.internal.Workbench;

/**
 * Listens to the chooser for item changes and to its own two toolbar buttons for clicks.
 */
public class TestStatsPanel extends Composite implements
        TestItemChooserListener, SelectionListener {

    private Label _title_label = null;
    private TestItemChooser _chooser = null;
    private MetricSetTable _metrics_table = null;
    public int _selected_page_index;
    /**
     * The result on show; it is also the source for every metric-set lookup done by the chooser
     * callbacks.
     */
    private LoadtestResult _result = null;
    private ToolItem _export_button = null;
    private ToolItem _refresh_button = null;

    public TestStatsPanel(Composite parent) {
        super(parent, SWT.NONE);

        // The panel is split into a NORTH block (title row plus chooser) and a CENTER table area.
        setLayout(new BorderLayout());

        // Add the top area
        Composite top_area = new Composite(this, SWT.NONE);
        top_area.setLayoutData(BorderLayout.NORTH);
        top_area.setLayout(new BorderLayout());

        // Add the title area
        Composite title_area = new Composite(top_area, SWT.NONE);
        title_area.setLayoutData(BorderLayout.NORTH);
        // Two columns: the title label grabs the spare width and the toolbar keeps its natural
        // size on the right.
        GridLayout title_area_layout = new GridLayout(2, false);
        title_area_layout.marginBottom = 0;
        title_area_layout.marginTop = 0;
        title_area_layout.marginLeft = 3;
        title_area_layout.marginRight = 0;
        title_area_layout.marginHeight = 0;
        title_area_layout.marginWidth = 0;
        title_area.setLayout(title_area_layout);
        _title_label = new Label(title_area, SWT.NONE);
        _title_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
                false));
        ToolBar toolbar = new ToolBar(title_area, SWT.FLAT | SWT.HORIZONTAL);
        toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.FILL, false, false));
        _refresh_button = new ToolItem(toolbar, SWT.PUSH);
        _refresh_button.setImage(WPImageCache.getInstance().getImage(
                "refresh.gif"));
        _refresh_button.setToolTipText(TextFactory
                .getText("TestStatsPanel.tooltip.refresh"));
        // Both buttons report to this panel, and widgetSelected tells them apart by event source.
        _refresh_button.addSelectionListener(this);
        _export_button = new ToolItem(toolbar, SWT.PUSH);
        _export_button.setImage(WPImageCache.getInstance().getImage(
                "16x16/export.png"));
        _export_button.setToolTipText(TextFactory
                .getText("TestStatsPanel.tooltip.export"));
        _export_button.addSelectionListener(this);

        // Add the test item chooser
        _chooser = new TestItemChooser(top_area, SWT.H_SCROLL);
        _chooser.setLayoutData(BorderLayout.SOUTH);
        _chooser.addTestStatsChooserListener(this);

        // Determine average character width
        GC gc = new GC(this);
        gc.setFont(getFont());
        FontMetrics fm = gc.getFontMetrics();
        // The table gets the average character width padded by 20% and truncated, e.g. 7 px gives
        // 8.4, stored as 8.
        final int char_size = (int) (fm.getAverageCharWidth() * 1.2);
        gc.dispose();

        // Add the metrics area
        final Composite table_area = new FramedComposite(this, SWT.SHADOW_ETCHED_IN);
        table_area.setLayoutData(BorderLayout.CENTER);
        table_area.setLayout(new FillLayout());

        _metrics_table = new MetricSetTable(table_area, char_size);
        
        // Give the title label the initial focus
        _title_label.forceFocus();

    }

    public void setTestResults(LoadtestResult result) {
        // An identity check, so passing the same result object again changes nothing and does not
        // switch the table back to the summary. The result must be non-null, because its name is
        // read below.
        if (_result == result)
            return;
        
        _result = result;
        
        _title_label.setText(TextFactory.getText("TestStatsPanel.label.title")
                + " " + result.getName());

        _chooser.setTestStats(result);

        // A new result always opens on its test-summary set.
        TestSummaryMetricDefinition summary_set_def = result.getDefinition()
                .getTestSummaryDefinition();
        _metrics_table
                .setMetricSet(
                        summary_set_def,
                        result.getMetricSetMap().getSet(summary_set_def.getSetId()));
    }

    private void exportStats() {
        // There is nothing to export until a result is loaded and the table shows a set.
        if (_result == null || _metrics_table.getSetDefinition() == null)
            return;
        FileDialog saveDialog = new FileDialog(Workbench.getInstance()
                .getActiveWorkbenchWindow().getShell(), SWT.SAVE);

        saveDialog.setText(TextFactory
                .getText("TestStatsPanel.dialog.title"));
        saveDialog.setFileName("export.csv");

        // open returns null when the user cancels, and then no file is written.
        String filename = saveDialog.open();
        if (filename != null) {
            try {
                File file = new File(filename);
                MetricSetDefinition set_def = _metrics_table
                        .getSetDefinition();

                // The set is fetched again from the result by id rather than taken from the table.
                IMetricSet set = _result.getMetricSetMap().getSet(set_def.getSetId());

                MetricSetTabularModel table;
                // The instanceof checks run in order and the first match decides the columns, so a
                // definition type matching two branches takes the earlier one.
                if (set_def instanceof TestSummaryMetricDefinition) {
                    // A summary that holds AVG_PAGE_DUR is exported with DEFAULT_SUMMARY_METRICS;
                    // if it does not, the PRE34_SUMMARY_METRICS list is used.
                    if (set_def
                            .findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0) {
                        table = new CustomMetricSetTabularModel(set_def, set,
                                PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
                    } else {
                        table = new CustomMetricSetTabularModel(set_def, set,
                                PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
                    }
                } else if (set_def instanceof ServerMetricDefinition) {
                    table = new SimpleMetricSetTabularModel(set_def, set);
                } else if (set_def instanceof EngineMetricSetDefinition) {
                    table = new CustomMetricSetTabularModel(set_def, set,
                            PredefinedMetricDefinition.BASE_ENGINE_METRICS);
                } else if (set_def instanceof ProfileEntryMetricSetDefinition) {
                    table = new CustomMetricSetTabularModel(
                            set_def,
                            set,
                            PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
                } else if (set_def instanceof PageMetricSetDefinition) {
                    table = new SimpleMetricSetTabularModel(set_def, set);
                } else {
                    // Any definition matching none of the checks above is given the
                    // DEFAULT_TXN_METRICS column list.
                    table = new CustomMetricSetTabularModel(set_def, set,
                            PredefinedMetricDefinition.DEFAULT_TXN_METRICS);
                }

                MetricSetExporter exporter = new MetricSetExporter(table);
                exporter.export(file);
            } catch (IOException e) {
                Debug.log.out("TestStatsPanel.exportStats()", e);
            }
        }
    }

    @Override
    public void summarySelected() {
        // Each selection except transactions turns export back on, undoing a disabled state left
        // by an empty transaction.
        _export_button.setEnabled(true);
        TestSummaryMetricDefinition set_def = _result.getDefinition()
                .getTestSummaryDefinition();
        _metrics_table.setMetricSet(set_def,
                _result.getMetricSetMap().getSet(set_def.getSetId()));
    }

    @Override
    public void profileEntrySelected(ProfileEntryMetricSetDefinition entry_def) {
        _export_button.setEnabled(true);
        _metrics_table.setMetricSet(entry_def,
                _result.getMetricSetMap().getSet(entry_def.getSetId()));
    }

    @Override
    public void pageSelected(PageStepMetricSetDefinition page_def) {
        _export_button.setEnabled(true);
        _metrics_table.setMetricSet(page_def,
                _result.getMetricSetMap().getSet(page_def.getSetId()));
    }

    @Override
    public void transactionSelected(TransactionMetricSetDefinition txn_def) {
        // Export is on only for a transaction definition that holds at least one metric
        // definition.
        if (txn_def.getNumberDefinitions() > 0) {
            _export_button.setEnabled(true);
        } else {
            _export_button.setEnabled(false);
        }

        _metrics_table.setMetricSet(txn_def,
                _result.getMetricSetMap().getSet(txn_def.getSetId()));
    }

    @Override
    public void serverSelected(ServerMetricDefinition server_def) {
        _export_button.setEnabled(true);
        _metrics_table.setMetricSet(server_def,
                _result.getMetricSetMap().getSet(server_def.getSetId()));
    }

    @Override
    public void engineSelected(EngineMetricSetDefinition engine_def) {
        _export_button.setEnabled(true);
        _metrics_table.setMetricSet(engine_def,
                _result.getMetricSetMap().getSet(engine_def.getSetId()));
    }

    private void updateStats() {
        // Reloads the current set in place and then scrolls to the last row.
        _metrics_table.update();
        _metrics_table.scrollToBottom();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {

    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Clicks are routed by comparing the event source with the two stored ToolItems.
        if (e.getSource() == _export_button) {
            exportStats();
        } else if (e.getSource() == _refresh_button) {
            updateStats();
        }
    }

    public void clearSelection() {
        // With _result reset to null, a later setTestResults call with the same object is no
        // longer skipped by the identity check.
        _result = null;
        _chooser.clearSelection();
        _metrics_table.clearSelection();
    }

}
