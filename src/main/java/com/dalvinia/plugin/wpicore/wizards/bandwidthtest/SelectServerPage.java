/*
 * Wizard page where the user picks the server to test, the connectivity type and the expected
 * bandwidth. analyzeTestcases walks the recorded test cases with a BandwidthUpdater that fills
 * _server_bandwidth with page-hit counts and bandwidth estimates per host. populateServerCombo
 * then lists those hosts and preselects the one with the most page hits. Selecting a server (by
 * the user or by preselection) runs notifyServerSelected, which sets the speed combo from the
 * estimate and sets the connectivity radios. If no connectivity is cached for the host, a
 * background DNS-based analysis is started to fill them in. complete()/revert() push the choice
 * to, or clear it from, the wizard.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.plugin.wpicore.utils.TaskCompletionHandler;
import com.dalvinia.plugin.wpicore.utils.TaskWithDeferredDisplayUpdate;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

class SelectServerPage extends WizardPage implements CompletablePage {
    protected SelectServerPage(String name, NetworkSpeedSetting max_speed) {
        super(name);
        // Create the network speed model and initialize it with the expected
        // listing, including the maximum speed we were passed
        SortedSet<NetworkSpeedSetting> speeds =
                new TreeSet<NetworkSpeedSetting>(NetworkSpeedSettingManager.getInstance().getSettings().subSet(NetworkSpeedSettingManager.ETHERNET_SPEED, max_speed));
        speeds.addAll(NetworkSpeedSettingManager.SERVER_PROVIDER_SPEEDS.headSet(max_speed));
        speeds.add(max_speed);
        _speed_manager = new NetworkSpeedSettingManager(speeds);
    }

    @Override
    public void createControl(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));

        Label server_label = new Label(parent, SWT.NONE);
        server_label.setText(TextFactory.getText("Server")); //$NON-NLS-1$
        _server_selection = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);

        // The connectivity radios and the speed combo must exist before populateServerCombo runs,
        // because it ends in updatePageComplete, which reads both.
        Control connectivity_group = createConnectivityGroup(parent);
        connectivity_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        Label est_bandwidth_label = new Label(parent, SWT.NONE);
        est_bandwidth_label.setText(TextFactory.getText("BandwidthWizard.SelectServerPage.expected_bandwidth")); //$NON-NLS-1$
        _speed_selection = new NetworkSpeedCombo(parent, _speed_manager);
        
        // Programmatic combo selection sends no selection event, so populateServerCombo calls
        // notifyServerSelected itself. The listener is attached afterwards and only reacts to user
        // choices.
        populateServerCombo();

        _server_selection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String selectedserver = ((Combo)e.widget).getText();
                notifyServerSelected(selectedserver);
            }
        });

        setControl(parent);
    }

    private Control createConnectivityGroup(Composite parent) {
        Group connectivity = new Group(parent, SWT.NONE);
        connectivity.setText(TextFactory.getText("BandwidthWizard.SelectServerPage.connectivity_group")); //$NON-NLS-1$
        connectivity.setLayout(new RowLayout(SWT.VERTICAL));

        SelectionListener connectivity_listener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A manual choice cancels any pending background analysis, so its result cannot
                // overwrite what the user picked.
                cancelConnectivityAnalyzer();
                updatePageComplete();
            }
        };

        // Buttons are created in ordinal order, so each button's index equals its constant's
        // ordinal; setSelectedConnectivityType relies on this.
        ServerTestConnectivity[] connectivity_types = ServerTestConnectivity.values();
        _connectivity_types = new Button[connectivity_types.length];
        for (int idx = 0; idx < connectivity_types.length; ++idx) {
            _connectivity_types[idx] = createConnectivityButton(connectivity, connectivity_types[idx], connectivity_listener);
        }
        return connectivity;
    }

    private Button createConnectivityButton(Composite parent, ServerTestConnectivity stc, SelectionListener listener) {
        Button btn = new Button(parent, SWT.RADIO);
        // The label key is built from the enum constant name. The constant is stored as widget
        // data so getConnectivity can read it back.
        btn.setText(TextFactory.getText("BandwidthWizard.SelectServerPage."+stc.name())); //$NON-NLS-1$
        btn.setData(stc);
        btn.addSelectionListener(listener);
        return btn;
    }


    /**
     * With a selected transaction, only that transaction's host is collected. After the
     * enumeration the map then holds exactly one entry, because the fallback below processes the
     * selection if it was not met.
     */
    void analyzeTestcases(Collection<HTTPTestCase> testcases, HttpTransaction selection) {
        _server_bandwidth.clear();
        BandwidthUpdater updater = new BandwidthUpdater(selection);
        new TestCaseEnumerator(testcases, updater).enumerate();
        // Feeding the selected transaction in directly ensures its host gets an entry even when
        // the test cases do not contain it.
        if ((selection != null) && ! updater._selected_transaction_processed) {
            updater.transaction(selection, 0);
        }

        // If the controls are not created yet, createControl fills the combo later from the same
        // map. Otherwise the combo is refilled and re-laid out to fit the new items.
        if (_server_selection != null) {
            populateServerCombo();
            _server_selection.getParent().layout(new Control[] { _server_selection });
        }
    }

    /**
     * Enumeration callback that accumulates ServerCharacteristics per host into _server_bandwidth,
     * optionally limited to one host.
     */
    class BandwidthUpdater extends TestCaseEnumerationAdapter {
        BandwidthUpdater(HttpTransaction selected_txn) {
            _selected_transaction = selected_txn;
            // A null _host_match means every host is collected.
            _host_match = (selected_txn == null) ? null : BandwidthTestWizard.getHost(selected_txn.getRequest());
        }

        private ServerCharacteristics getCharacteristics(HttpTransaction txn) {
            String host = BandwidthTestWizard.getHost(txn.getRequest());
            // Returning null makes both callbacks ignore transactions to other hosts when a host
            // filter is set.
            if ((_host_match != null) && ! _host_match.equals(host)) {
                return null;
            }

            ServerCharacteristics sc = _server_bandwidth.get(host);
            // An entry is created the first time a host is seen, starting with zero page hits and
            // a fresh estimator.
            if (sc == null) {
                sc = new ServerCharacteristics();
                _server_bandwidth.put(host, sc);
            }
            return sc;
        }

        @Override
        public void webPage(WebPage page, int number) {
            HttpTransaction txn = page.getPageTransaction();
            // Pages without a page transaction cannot be tied to a host and are not counted.
            if (txn == null) {
                return;
            }
            ServerCharacteristics sc = getCharacteristics(txn);
            if (sc != null) {
                ++sc._page_hit_count;
            }
        }

        @Override
        public void transaction(HttpTransaction txn, int number) throws RuntimeException {
            ServerCharacteristics sc = getCharacteristics(txn);
            if (sc == null) {
                return;
            }
            sc._bandwidth_estimate.update(txn);
            // The selected transaction is matched by identity, not equality; the flag stays true
            // once set.
            _selected_transaction_processed |= (txn == _selected_transaction);
        }

        private final String _host_match;
        private final HttpTransaction _selected_transaction;
        boolean _selected_transaction_processed = false;
    }

    private void populateServerCombo() {
        // TreeMap keys come out in sorted host order, and values() iterates in the same order, so
        // the loop index below matches the combo item index.
        final String[] items = _server_bandwidth.keySet().toArray(new String[_server_bandwidth.size()]);
        _server_selection.setItems(items);

        int best_server_index = -1;
        int best_server_page_hits = -1;
        int index = 0;
        for (ServerCharacteristics sc : _server_bandwidth.values()) {
            // The strict comparison keeps the first host in sorted order on a tie. For {a:2, b:5,
            // c:5} this picks index 1, "b". Counts are never negative, so any non-empty map
            // selects a host.
            if (sc._page_hit_count > best_server_page_hits) {
                best_server_page_hits = sc._page_hit_count;
                best_server_index = index;
            }
            ++index;
        }
        if (best_server_index >= 0) {
            _server_selection.select(best_server_index);
            notifyServerSelected(items[best_server_index]);
        } else {
            updatePageComplete();
        }
    }

    /**
     * Complete only when exactly one radio is on, a server is chosen and a speed is set. All three
     * controls must already exist.
     */
    void updatePageComplete() {
        int connectivities = 0;
        for (Button btn : _connectivity_types) {
            if (btn.getSelection()) {
                ++connectivities;
            }
        }
        setPageComplete((connectivities == 1)
                        &&  (_server_selection.getSelectionIndex() >= 0)
                        &&  (_speed_selection.getSelection() != null));
    }

    void notifyServerSelected(String host) {
        cancelConnectivityAnalyzer();

        // A host that is not in the map has no estimate. In that case the method returns early
        // without touching the speed, the radios or completeness.
        RecordedBandwidthEstimator bandwidth = getEstimatedRecordingBandwidthToServer(host);
        if (bandwidth == null) {
            return;
        }

        // If no speed setting matches the measured bandwidth, the combo keeps its current value.
        final NetworkSpeedSetting setting = _speed_manager.getSettingForValue(bandwidth.getBandwidthFromServerInBitsPerSecond());
        if (setting != null) {
            _speed_selection.setSelection(setting);
        }

        final ServerTestConnectivity connectivity = _server_default_connectivity.get(host);
        // A null connectivity clears every radio, so the page stays incomplete until the analysis
        // reports back or the user picks one.
        setSelectedConnectivityType(connectivity);
        if (connectivity == null) {
            _connectivity_analysis_task = CoreThreadUtils.getBackgroundTaskExecutorService().submit(
            				new TaskWithDeferredDisplayUpdate<ServerTestConnectivity>(
            						new Callable<ServerTestConnectivity>() {
            								@Override
            								public ServerTestConnectivity call() {
            									return ServerTestConnectivity.evaluateConnectivity(host);
            								}
        								},
        								new TaskCompletionHandler<ServerTestConnectivity>() {
        									@Override
        									public void handleResult(	
        											ServerTestConnectivity value)
        									{
        										// Disregard results if target host has changed since we started
        										// our analysis
        										if (!host.equals(getSelectedServer())
        												||  (_connectivity_analysis_task == null)
        												||  _connectivity_analysis_task.isCancelled()
        												||  (getContainer().getCurrentPage() != SelectServerPage.this))
        										{
        											return;
        										}
        										setSelectedConnectivityType(value);
        										updatePageComplete();
        									}
        								},
        								getControl()));
        }

        updatePageComplete();
    }

    /**
     * Clearing the field as well as cancelling makes a late completion handler see null and
     * discard its result.
     */
    void cancelConnectivityAnalyzer() {
        if (_connectivity_analysis_task != null) {
            _connectivity_analysis_task.cancel(true);
            _connectivity_analysis_task = null;
        }
    }

    public String getSelectedServer() {
        // Returns null before createControl has run or while nothing is selected.
        if (_server_selection == null) {
            return null;
        }
        int selection = _server_selection.getSelectionIndex();
        if (selection < 0) {
            return null;
        }
        return _server_selection.getItem(selection);
    }

    /**
     * Returns the constant stored on the first selected radio, or null when none is selected or
     * the radios are not created yet.
     */
    public ServerTestConnectivity getConnectivity() {
        if (_connectivity_types != null) {
            for (Button btn : _connectivity_types) {
                if (btn.getSelection()) {
                    return (ServerTestConnectivity)btn.getData();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Per-host data gathered by BandwidthUpdater: the number of pages whose page transaction went
     * to the host, and a bandwidth estimator updated with each of its transactions.
     */
    static class ServerCharacteristics {
        public int _page_hit_count = 0;
        public final RecordedBandwidthEstimator _bandwidth_estimate = new RecordedBandwidthEstimator();
    }
    /**
     * Returns null for a null server or one not present in the map.
     */
    RecordedBandwidthEstimator getEstimatedRecordingBandwidthToServer(String server) {
        RecordedBandwidthEstimator estimate = null;
        if (server != null) {
            ServerCharacteristics sc = _server_bandwidth.get(server);
            if (sc != null) {
                estimate = sc._bandwidth_estimate;
            }
        }
        return estimate;
    }

    public RecordedBandwidthEstimator getEstimatedRecordingBandwidthToServer() {
        return getEstimatedRecordingBandwidthToServer(getSelectedServer());
    }

    /**
     * Null before createControl has run; otherwise whatever the speed combo currently holds.
     */
    public NetworkSpeedSetting getTargetBandwidth() {
        if (_speed_selection == null) {
            return null;
        }
        return _speed_selection.getSelection();
    }

    void setSelectedConnectivityType(ServerTestConnectivity connectivity) {
        int sel = -1;
        if (connectivity != null) {
            sel = connectivity.ordinal();
        }
        // Relies on button index equal to ordinal. For INTERNAL_TEST (ordinal 1) only button 1
        // ends up selected; null selects none.
        for (int idx = _connectivity_types.length - 1; idx >= 0; --idx) {
            _connectivity_types[idx].setSelection(idx == sel);
        }
    }

    @Override
    public void complete() {
        BandwidthTestWizard wizard = (BandwidthTestWizard)getWizard();
        wizard.setSelectedHost(getSelectedServer());
        wizard.setConnectivity(getConnectivity());
    }

    @Override
    public void revert() {
        BandwidthTestWizard wizard = (BandwidthTestWizard)getWizard();
        wizard.setSelectedHost(null);
        wizard.setConnectivity(null);
    }

    private Combo _server_selection;
    private Button[] _connectivity_types;
    NetworkSpeedCombo _speed_selection;
    /**
     * The pending background connectivity analysis, or null when none is running or it was
     * cancelled.
     */
    Future<ServerTestConnectivity> _connectivity_analysis_task = null;
    /**
     * Host name to collected characteristics; sorted so the combo lists hosts alphabetically.
     */
    final SortedMap<String, ServerCharacteristics> _server_bandwidth = new TreeMap<String, ServerCharacteristics>();
    /**
     * Cached connectivity per host. When a host has an entry, notifyServerSelected uses it instead
     * of starting a background analysis.
     */
    final Map<String, ServerTestConnectivity> _server_default_connectivity = new HashMap<String, ServerTestConnectivity>();
    final NetworkSpeedSettingManager _speed_manager;
}
