/*
 * Builds a ranked list of the hostnames recorded in a test case and lets the user pick the primary
 * one from a read-only combo. configure walks the transactions once, gathering referrer facts and
 * response byte totals per hostname, then sorts the list with a local comparator in two passes:
 * the first pass picks _default, and the second orders the list so that _default comes first.
 * createControl fills the combo in list order, so a combo index is also an index into _hostnames,
 * which getSelection relies on. Combo selection events are forwarded to listeners registered
 * through addListener.
 */
package com.dalvinia.plugin.wpicore.wizards.hostnamefilter;

import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.HttpTypeClassifier;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.dialogs.HostnamePreferences;
import com.dalvinia.swt.Spacer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class HostnamePickerWizardPage extends WizardPage {

    public HostnamePickerWizardPage(String pageName, HTTPTestCase testcase) {
        super(pageName);
        _testcase = testcase;

        // I'll bet I can configure myself early since our information
        // does not change based on user input.
        configure(null);
    }

    /**
     * called when the page needs to be constructed.  it will be constructed
     * once and then shown and hidden until the wizard finally completes.
     */
    public void createControl(Composite parent) {
        setTitle(TextFactory.getText("HostnamePickerWizardPage.title"));
        setDescription(TextFactory.getText("HostnamePickerWizardPage.description"));

        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));

        Text explanatory = new Text(parent, SWT.READ_ONLY | SWT.WRAP);
        explanatory.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        explanatory.setText(TextFactory.getText("HostnamePickerWizardPage.primary_hostname_explanation"));

        Spacer spacer = new Spacer(parent, SWT.NONE, 25);
        spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));

        Label label = new Label(parent, SWT.NONE);
        label.setText(TextFactory.getText("HostnamePickerWizardPage.primary_hostname"));
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        _selector = new Combo(parent, SWT.READ_ONLY);
        _selector.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        // Items go in the sorted order of _hostnames, so combo index i names _hostnames.get(i);
        // getSelection depends on this.
        for (String hostname : _hostnames) {
            _selector.add(hostname);
        }
        if (_selector.getItemCount() > 0) {
            _selector.select(0);
        }
        // After configure, _default already sorts first, so this normally selects index 0 again;
        // it matters only if _default is not in the list.
        if (_default != null && _selector.indexOf(_default) >= 0) {
            _selector.select(_selector.indexOf(_default));
        }
        _selector.addListener(SWT.Selection, new Listener() {

            // Pushes the raw SWT selection event to every listener added through addListener, so
            // other pages can react to a new primary hostname.
            public void handleEvent(Event event) {
                HostnamePickerWizardPage.this.notifyListeners(event);
            }
        });

        this.setControl(parent);
    }

    /**
     * May be called again with preferences, for example on a second pass through the wizard;
     * _hostnames is rebuilt from scratch, and the current _default biases the first sort.
     */
    public void configure(HostnamePreferences preferences) {
        final HashSet<String> hostnames_with_proxy_check_as_referrer = new HashSet<String>();
        final HashSet<String> hostnames_with_no_referrer = new HashSet<String>();

        final HashMap<String, Integer> page_transaction_bytes_by_hostname = new HashMap<String, Integer>();
        final HashMap<String, Integer> total_transactions_by_hostname = new HashMap<String, Integer>();

        final HashSet<String> known_hostnames = new HashSet<String>();

        _hostnames.clear();
        for (HttpTransaction txn : _testcase.getTransactions(false)) {

            String hostname = txn.getRequest().getRecordedHostname();
            // Every hostname enters the list on first sight, even if all its transactions are
            // skipped below; such a host keeps zero totals and sorts last on the byte
            // tie-breakers.
            if (known_hostnames.add(hostname)) {
                _hostnames.add(hostname);
                page_transaction_bytes_by_hostname.put(hostname, 0);
                total_transactions_by_hostname.put(hostname, 0);
            }

            // Transactions with no response, or whose response type is classified as 0, add
            // nothing to the referrer sets or byte totals.
            if (txn.getResponse() == null || HttpTypeClassifier.getResponseType(txn.getResponse()) == 0) {
                continue;
            }

            // does this request's referrer look like this test?
            String referrer = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.REFERER);
            // A referrer containing either diagnostic root URL marks the host as reached from this
            // tool's own check pages; a missing referrer marks it as a likely starting point. Both
            // count in its favour when ranking.
            if (referrer != null) {
                if (referrer.contains(SystemProperties.getInstance().getDiagnosticRootUrl()) ||
                        referrer.contains(SystemProperties.getInstance().getDiagnosticRootSecureUrl())) {
                    hostnames_with_proxy_check_as_referrer.add(hostname);
                }
            }
            else {
                hostnames_with_no_referrer.add(hostname);
            }
            if (!page_transaction_bytes_by_hostname.containsKey(hostname)) {
                page_transaction_bytes_by_hostname.put(hostname, 0);
            }
            if (!total_transactions_by_hostname.containsKey(hostname)) {
                total_transactions_by_hostname.put(hostname, 0);
            }
            if (WebPageGrouper.isWebPage(txn)) {
                page_transaction_bytes_by_hostname.put(hostname, page_transaction_bytes_by_hostname.get(hostname) + txn.getResponse().getLength());
            }
            // Despite the map's name, this adds the response length of every counted transaction,
            // so it holds total response bytes rather than a transaction count.
            total_transactions_by_hostname.put(hostname, total_transactions_by_hostname.get(hostname) + txn.getResponse().getLength());
        }

        // Scores a pair step by step: being _default is worth one point, and with referrer
        // analysis on, each referrer set is worth one more. Only when the score is still zero do
        // the preference hint, page bytes and then total bytes decide, in descending order.
        // Example: with referrer analysis on and _default null, a host with no referrer against
        // one seen only with an ordinary referrer gives -1, so the first host sorts earlier.
        class HostnameComparator implements Comparator<String> {
            public HostnameComparator(boolean use_referrer_analysis) {
                _use_referrer_analysis = use_referrer_analysis;
            }

            public int compare(String o1, String o2) {
                int result = 0;

                // if the user selected a primary hostname before going through the wizard for a second time
                // then use that preference to sort by if we have to.
                if (o1.equals(_default)) {
                    result = result - 1;
                }
                if (o2.equals(_default)) {
                    result = result + 1;
                }

                if (_use_referrer_analysis) {
                    if (hostnames_with_proxy_check_as_referrer.contains(o1)) {
                        result = result - 1;
                    }
                    if (hostnames_with_proxy_check_as_referrer.contains(o2)) {
                        result = result + 1;
                    }
                    if (hostnames_with_no_referrer.contains(o1)) {
                        result = result - 1;
                    }
                    if (hostnames_with_no_referrer.contains(o2)) {
                        result = result + 1;
                    }
                }
                // Arguments are reversed (o2 before o1) so that larger hints, and below them
                // larger byte counts, sort earlier.
                if (result == 0 && preferences != null) {
                    result = Integer.valueOf(preferences.priferredHostnameLikelihoodHint(o2)).compareTo(preferences.priferredHostnameLikelihoodHint(o1));
                }
                if (result == 0) {
                    result = Integer.valueOf(page_transaction_bytes_by_hostname.get(o2)).compareTo(page_transaction_bytes_by_hostname.get(o1));
                }
                if (result == 0) {
                    result = Integer.valueOf(total_transactions_by_hostname.get(o2)).compareTo(total_transactions_by_hostname.get(o1));
                }
                return result;
            }

            final boolean _use_referrer_analysis;
        }

        // First pass with referrer analysis on; its top entry becomes _default. On the
        // constructor's call _default is still null, so only referrer and byte data decide.
        Collections.sort(_hostnames, new HostnameComparator(true));
        if (_hostnames.size() > 0) {
            _default = _hostnames.get(0);
        }
        else {
            // An empty string rather than null, so later equals checks and combo lookups have a
            // value to work with.
            _default = "";
        }

        // Second pass without referrer analysis. _default now scores -1 against every other host,
        // so it stays first while the rest are ordered by hints and byte totals.
        Collections.sort(_hostnames, new HostnameComparator(false));
    }

    /**
     * Before createControl there is no combo, so this returns the top-ranked host; an empty list
     * or an empty combo selection gives "".
     */
    public String getSelection() {
        if (_selector == null) {
            if (_hostnames.size() == 0) {
                return "";
            }
            return _hostnames.get(0);
        }
        if (_selector.getSelectionIndex() < 0) {
            return "";
        }
        return _hostnames.get(_selector.getSelectionIndex());
    }

    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    public void notifyListeners(Event event) {
        for (Listener listener : _listeners) {
            listener.handleEvent(event);
        }
    }

    private final List<Listener> _listeners = new ArrayList<Listener>();
    private ArrayList<String> _hostnames = new ArrayList<String>();
    private String _default = null;
    private Combo _selector;
    private final HTTPTestCase _testcase;
}
