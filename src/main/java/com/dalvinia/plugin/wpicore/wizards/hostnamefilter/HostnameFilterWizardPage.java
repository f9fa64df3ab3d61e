package com.dalvinia.plugin.wpicore.wizards.hostnamefilter;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.HierarchicalHostnameSelector;
import com.dalvinia.plugin.wpicore.dialogs.HostnamePreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * This is a wizard page for selecting which hostnames to filter out
 * of the test case up front.  filtering out hostnames that don't have
 * anything interesting makes the rest of the wizard pages and the analysis
 * run much faster.
 */
public class HostnameFilterWizardPage extends WizardPage {

    /**
     * the page needs the testcase that it will be updating.
     * 
     * @param testcase the test case being configured.
     */
    public HostnameFilterWizardPage(String pageName, HTTPTestCase testcase) {
        super(pageName);
        _testcase = testcase;
        _preferences = new HostnamePreferences(testcase.getRecordedHostnames(false), testcase.getRecordedHostnames(true));
        _selector = new HierarchicalHostnameSelector(_preferences);

        // Starts empty so that _preferences.load always gets a non-null set, even when neither
        // file can be read.
        _properties = new Properties();
        try {          
            // The shipped domains.txt becomes the defaults layer: keys in the user's domains.txt
            // override it, and missing keys fall back to it. If the shipped file is missing, the
            // exception is thrown before the user file is read, and the empty set is used.
            Properties backing = new Properties();
            backing.load(new FileReader(ORIG_DOMAINS_TXT));
            _properties = new Properties(backing);
            _properties.load(new FileReader(DOMAINS_TXT));
        }
        catch (FileNotFoundException ex) {
            // do nothing, its not critical.
        }
        catch (IOException ex) {
            Debug.log.out("HostnameFilterWizardPage: while trying to load properties - ", ex);
        }
        // Runs whether or not loading succeeded, so the preferences are always initialised from
        // whatever was read.
        _preferences.load(_properties);
    }

    public boolean needsPreferredHostname() {
        return _preferences.needsPreferredHostname();
    }

    /**
     * called when the page needs to be constructed.  it will be constructed
     * once and then shown and hidden until the wizard finally completes.
     */
    public void createControl(Composite parent) {
        setTitle(TextFactory.getText("HostnameFilterWizardPage.title"));
        setDescription(TextFactory.getText("HostnameFilterWizardPage.description"));

        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(1, true));

        Text explanatory = new Text(parent, SWT.READ_ONLY | SWT.WRAP);
        explanatory.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        explanatory.setText(TextFactory.getText("HostnameFilterWizardPage.explanation"));

        _selector.createControl(parent);
        _selector.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        _selector.addListener(new Listener() {
            public void handleEvent(Event event) {
                // The page can only finish while at least one hostname stays selected.
                HostnameFilterWizardPage.this.setPageComplete(!_selector.getSelection().isEmpty());
            }
        });

        this.setControl(parent);
    }

    /**
     * applies the selection to the test case and saves the hostname preferences.
     */
    public void apply() {
        // ask the testcase to not load the hostnames that were not selected.
        _testcase.setFilteredHostnames(_selector.getInverseSelection());
        // Preferences are written into _properties first. Properties.store writes only its own
        // entries, never the shipped defaults layer, so the user file holds just the overrides.
        _preferences.store(_properties);
        try {
            // Always saved to the user preferences location, never to the shipped config file.
            _properties.store(new FileWriter(DOMAINS_TXT), "");
        }
        catch (IOException ex) {
            Debug.log.out("HostnameFilterWizardPage: ");
        }
    }

    public void setPrimaryHostname(String hostname) {
        _preferences.setPrimaryHostname(hostname);
        this.refresh();
    }

    public HostnamePreferences getPreferences() {
        return _preferences;
    }

    public void refresh() {
        _selector.refresh();
    }

    public boolean hasMeaningfulChoices() {
        // A single selected hostname with nothing excluded leaves the user no real choice.
        if (_selector.getSelection().size() > 1 || _selector.getInverseSelection().size() > 0) {
            return true;
        }
        return false;
    }

    private final HierarchicalHostnameSelector _selector;
    private final HTTPTestCase _testcase;
    private Properties _properties;
    private final HostnamePreferences _preferences;
    /**
     * Per-user copy, read and written by this page.
     */
    private static final File DOMAINS_TXT = new File(SystemProperties.getPreferencesFileLocation(), "domains.txt");
    /**
     * Shipped defaults, only ever read.
     */
    private static final File ORIG_DOMAINS_TXT = new File(SystemProperties.getConfigFile("domains.txt"));
}
