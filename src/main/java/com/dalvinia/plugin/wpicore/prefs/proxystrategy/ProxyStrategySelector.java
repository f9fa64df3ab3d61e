/*
 * Builds a group of radio buttons for choosing a proxy selection strategy and converts between
 * that group and a ProxySelectionStrategy. Each predefined radio stores its strategy as widget
 * data, and a further Use: radio with a read-only combo picks a named proxy configuration from
 * ProxyConfigurationManager. refreshSelections sets the widgets from a strategy and
 * getSelectedStrategy reads one back, wrapping or unwrapping UseControllerDefinedProxyStrategy for
 * named configurations. Labels of UseDefaultStrategyButton radios follow the manager's network
 * proxy settings through a listener removed when the button is disposed.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.NamedProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.UseControllerDefinedProxyStrategy;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ProxyStrategySelector {

    private final Button _manual;
    private final Combo _manual_proxies;
    private final List<Button> _simple_strategies;
    private final boolean _is_context_remote;

    ProxyStrategySelector(Composite parent, boolean remote, PredefinedStrategyButton ... buttons) {
        _is_context_remote = remote;

        // Two columns: each predefined radio spans both, while the Use: radio and the combo share
        // a row, the combo taking the spare width.
        parent.setLayout(new GridLayout(2, false));
        GridDataFactory layoutfactory = GridDataFactory.swtDefaults();
        layoutfactory.span(2, 1);
        
        _simple_strategies = new ArrayList<>(buttons.length);
        // Buttons are created in argument order, which is their order on screen and the order
        // getSelectedStrategy checks them in.
        for (PredefinedStrategyButton psb : buttons) {
            Button btn = psb.createButton(parent);
            btn.setLayoutData(layoutfactory.create());
            _simple_strategies.add(btn);
        }
        
        /* Use a named proxy configuration.
         */
        _manual = new Button(parent, SWT.RADIO);
        _manual.setText(TextFactory.getText("Use:"));
        _manual_proxies = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
        for (BrowserProxySettings bps : pcm.getConfigList()) {
            String name = bps.getName();
            // Unnamed configurations are skipped, so combo indices need not match positions in
            // getConfigList.
            if (name == null) {
                continue;
            }
            _manual_proxies.add(name);
        }
        _manual_proxies.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The Use: radio is enabled only when the manager reports at least one configuration, and
        // then the first combo entry is preselected so the enabled combo starts with text.
        _manual.setEnabled(pcm.getNumberConfigs() > 0);
        if (_manual.isEnabled()) {
            /* Select the first one.
             */
            _manual_proxies.select(0);
        }
        /* Join the two.
         */
        ControlEnableSynchronizer.synchronize(_manual, _manual_proxies, false);
    }
    
    public void refreshSelections(ProxySelectionStrategy strategy) {
        for (Button btn : _simple_strategies) {
            // Each predefined radio is selected exactly when its stored strategy equals the given
            // one, compared through Utils.equal.
            btn.setSelection(Utils.equal(btn.getData(), strategy));
        }
        boolean use_manual = false;
        ProxySelectionStrategy controller_strategy = strategy;
        // A controller-defined wrapper is unwrapped so the named configuration inside can be shown
        // in the combo.
        if (strategy instanceof UseControllerDefinedProxyStrategy) {
            controller_strategy = ((UseControllerDefinedProxyStrategy)strategy).getControllerStrategy();
        }
        if (controller_strategy instanceof NamedProxySelectionStrategy) {
            // On a read-only combo the text takes effect only when it matches a list item, so the
            // selection index decides whether the manual radio is selected.
            _manual_proxies.setText(((NamedProxySelectionStrategy)controller_strategy).getConfigName());
            use_manual = _manual_proxies.getSelectionIndex() >= 0;
        }
        _manual.setSelection(use_manual);
        _manual_proxies.setEnabled(use_manual);
    }

    public ProxySelectionStrategy getSelectedStrategy() {

        // The first selected radio carrying a ProxySelectionStrategy wins; the manual choice is
        // consulted only when none does.
        for (Button btn : _simple_strategies) {
            if (btn.getSelection()) {
                Object data = btn.getData();
                if (data instanceof ProxySelectionStrategy) {
                    return (ProxySelectionStrategy)data;
                }
            }
        }

        // Stays null when the manual radio is not selected or the combo has no text.
        ProxySelectionStrategy selected = null;
        if (_manual.getSelection()) {
            String config = _manual_proxies.getText();
            if (!"".equals(config)) {
                selected = new NamedProxySelectionStrategy(config);
                // In a remote context the named strategy is wrapped in
                // UseControllerDefinedProxyStrategy, the wrapper refreshSelections removes.
                if (_is_context_remote) {
                    selected = new UseControllerDefinedProxyStrategy(selected);
                }
            }
        }
        return selected;
    }

    /**
     * Four predefined radios in this order: DETERMINE_FROM_ENGINES, AUTO_SELECT,
     * USE_CONTROLLER_DEFAULT with a live label, and NO_PROXY; named choices are wrapped for the
     * controller.
     */
    public static ProxyStrategySelector createRemoteContextSelector(Composite parent) {
        return new ProxyStrategySelector(parent, true,
                new PredefinedStrategyButton(
                        ProxySelectionStrategies.DETERMINE_FROM_ENGINES,
                        "ProxyStrategySelector.auto_select"),
                        new PredefinedStrategyButton(
                                ProxySelectionStrategies.AUTO_SELECT,
                                "ProxyStrategySelector.engine_default"),
                                new UseDefaultStrategyButton(
                                        ProxySelectionStrategies.USE_CONTROLLER_DEFAULT,
                                        "ProxyStrategySelector.controller_default"),
                                        new PredefinedStrategyButton(
                                                ProxySelectionStrategies.NO_PROXY,
                                                "No_Proxy")
        );
    }

    /**
     * Local variant: AUTO_SELECT with a live label and NO_PROXY, with named choices left
     * unwrapped.
     */
    public static ProxyStrategySelector createLocalContextSelector(Composite parent) {
        return new ProxyStrategySelector(parent, false,
                new UseDefaultStrategyButton(
                        ProxySelectionStrategies.AUTO_SELECT,
                        "Use_default_X"),
                        new PredefinedStrategyButton(
                                ProxySelectionStrategies.NO_PROXY,
                                "No_Proxy"));
    }

    /**
     * Pairs a strategy with a label looked up once through TextFactory; configureText is the hook
     * a subclass overrides to set the text another way.
     */
    static class PredefinedStrategyButton {
        PredefinedStrategyButton(ProxySelectionStrategy strategy,
                String label) {
            _strategy = strategy;
            _label = TextFactory.getText(label);
        }
        Button createButton(Composite parent) {
            Button btn = new Button(parent, SWT.RADIO);
            configureText(btn);
            btn.setData(_strategy);
            return btn;
        }

        void configureText(Button btn) {
            btn.setText(_label);
        }
        protected final String _label;
        private final ProxySelectionStrategy _strategy;
    }

    static class UseDefaultStrategyButton extends PredefinedStrategyButton {
        UseDefaultStrategyButton(ProxySelectionStrategy strategy,
                String label) {
            super(strategy, label);
        }
        @Override
        void configureText(Button btn) {
            ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
            // The looked-up label is used as a MessageFormat pattern whose argument 0 is the name
            // of the current network proxy settings.
            ButtonTextChanger changer = new ButtonTextChanger(btn, _label);

            // Registering with the manager and removing on dispose go together, so the listener
            // does not outlive the button.
            pcm.addProxyConfigurationChangeListener(changer);
            btn.addDisposeListener(changer);
            changer.updateText(pcm.getNetworkProxySettings());

        }
    }

    /**
     * Observes {@code ProxyConfigurationManager} changes to reconfigure a button
     * reflecting the current default configuration.
     *
     */
    static class ButtonTextChanger implements DisposeListener, ProxyConfigurationChangeListener {
        private final Button _target;
        private final MessageFormat _format;

        ButtonTextChanger(Button target, String message) {
            _target = target;
            _format = new MessageFormat(message);
        }

        @Override
        public void widgetDisposed(DisposeEvent evt) {
            ProxyConfigurationManager.getInstance().removeProxyConfigurationChangeListener(this);
        }

        @Override
        public void proxyConfigurationChanged(BrowserProxySettings newSettings)
                throws InvalidProxyConfigurationException {
            updateText(newSettings);            
        }

        void updateText(BrowserProxySettings settings) {
            String name = null;
            if (settings != null) {
                name = settings.getName();
            }
            // With null settings or a null name, MessageFormat renders the argument as the text
            // null.
            _target.setText(_format.format(new Object[] { name }));
        }
    }
}
