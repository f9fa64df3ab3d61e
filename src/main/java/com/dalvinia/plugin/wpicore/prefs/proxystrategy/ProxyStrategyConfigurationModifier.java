/*
 * Builds the checkboxes and strategy radio group that edit a ProxyStrategyConfiguration, and moves
 * values between those widgets and the configuration. The constructor lays out the controls and
 * calls refreshSelection to load the current state, and saveStrategy writes the widgets back. A
 * remote strategy chosen in the selector is stored wrapped in LocalEngineOverrideProxyStrategy
 * when use-locally is unchecked, and refreshSelection unwraps it again. The use-default checkbox
 * exists only for an InheritableProxyStrategyConfiguration.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.net.http.proxy.InheritableProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.LocalEngineOverrideProxyStrategy;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.swt.events.RecursiveControlEnableSynchronizer;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ProxyStrategyConfigurationModifier {
    public ProxyStrategyConfigurationModifier(Composite parent, ProxyStrategyConfiguration config) {
        _config = config;
        
        // Only inheritable configurations get the use-default checkbox; the remaining controls
        // then go into a new vertical composite, and that composite is what oppose links to the
        // checkbox at the end.
        if (config instanceof InheritableProxyStrategyConfiguration) {
            ContextHelpContainer container = new ContextHelpContainer(parent, "com.dalvinia.analyzer.help.proxy_strategy_use_default", false);
            _use_default = new Button(container, SWT.CHECK);
            _use_default.setText(TextFactory.getText("ProxyStrategyConfigurationModifier.use_default"));
            /* Stack the remaining controls vertically.
             */
            parent = new Composite(parent, SWT.NONE);
            RowLayout layout = new RowLayout(SWT.VERTICAL);
            layout.fill = true;
            parent.setLayout(layout);
        } else {
            _use_default = null;
        }

        ContextHelpContainer selection_container = new ContextHelpContainer(parent, "com.dalvinia.analyzer.help.proxy_strategy_selection", false);
        Group grp = new Group(selection_container, SWT.NONE);
        grp.setText(TextFactory.getText("ProxyStrategyConfigurationModifier.select"));
        _remote_strategy_selector = ProxyStrategySelector.createRemoteContextSelector(grp);

        ContextHelpContainer use_locally_container = new ContextHelpContainer(parent, "com.dalvinia.analyzer.help.proxy_strategy_use_locally", false);
        _use_locally = new Button(use_locally_container, SWT.CHECK);
        _use_locally.setText(TextFactory.getText("ProxyStrategyConfigurationModifier.use_local"));

        ContextHelpContainer proxyify_container = new ContextHelpContainer(parent, "com.dalvinia.analyzer.help.proxy_strategy_proxify", false);
        _proxify = new Button(proxyify_container, SWT.CHECK);
        _proxify.setText(TextFactory.getText("ProxyStrategyConfigurationModifier.proxify"));

        // Runs after every widget exists, since it sets each of them.
        refreshSelection();
        
        if (_use_default != null) {
            RecursiveControlEnableSynchronizer.oppose(_use_default, parent, null);
        }
    }
    
    private final Button _use_default;
    private final Button _use_locally;
    private final Button _proxify;
    private final ProxyStrategySelector _remote_strategy_selector;
    private final ProxyStrategyConfiguration  _config;
    
    public void refreshSelection() {
        if (_use_default != null) {
            // The cast holds because _use_default is non-null only when the constructor saw an
            // InheritableProxyStrategyConfiguration.
            _use_default.setSelection(((InheritableProxyStrategyConfiguration)_config).isUsingDefault());
        }
        ProxySelectionStrategy strategy = _config.getStrategy();
        boolean use_selection_locally = true;
        // Example: an override wrapping NO_PROXY shows NO_PROXY in the selector with use-locally
        // unchecked; any other strategy is shown as is with use-locally checked.
        if (strategy instanceof LocalEngineOverrideProxyStrategy) {
            use_selection_locally = false;
            strategy = ((LocalEngineOverrideProxyStrategy)strategy).getRemoteStrategy();
        }

        _remote_strategy_selector.refreshSelections(strategy);
        _use_locally.setSelection(use_selection_locally);
        _proxify.setSelection(_config.willProxifyTestcase());
    }

    public boolean saveStrategy() {
        // With use-default ticked, the configuration is reset and the remaining widgets are not
        // read.
        if (_use_default != null && _use_default.getSelection()) {
            ((InheritableProxyStrategyConfiguration)_config).resetDefault();
            return true;
        }

        // May be null when the manual radio is chosen with no configuration name or when no radio
        // is selected; it is passed on as is.
        ProxySelectionStrategy selected_strategy = _remote_strategy_selector.getSelectedStrategy();
        if (!_use_locally.getSelection()) {
            selected_strategy = new LocalEngineOverrideProxyStrategy(selected_strategy);
        }

        try {
            _config.setStrategy(selected_strategy, _proxify.getSelection());
            return true;
        }
        catch (IOException ex) {
            Debug.log.out("ProxyStrategyConfigurationModifier.saveStrategy", ex);
            // The error is shown on the dialog's shell and false is returned, so
            // PlaybackProxyPreferencePage.performOk also returns false.
            ErrorDialog.openError(_use_locally.getShell(), null, null,
                    new Status(IStatus.ERROR, "com.dalvinia.wpicore", ex.getLocalizedMessage(), ex));
        }
        return false;
    }

}
