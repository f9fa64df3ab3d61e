/*
 * A workbench preference page that edits the process-wide default proxy strategy configuration:
 * createContents puts a wrapped message above a ProxyStrategyConfigurationModifier bound to that
 * shared configuration, and the Defaults and OK buttons hand off to the modifier, which must
 * therefore have been created first.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PlaybackProxyPreferencePage
    extends PreferencePage
    implements IWorkbenchPreferencePage {
    
    private static final String MESSAGE_KEY = "PlaybackProxyPreferencePage.message";
    @Override
    public void init(IWorkbench workbench) {
    }

    public PlaybackProxyPreferencePage() {
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout(SWT.VERTICAL);
        layout.fill = true;
        container.setLayout(layout);

        Label message = new Label(container, SWT.WRAP);
        message.setText(TextFactory.getText(MESSAGE_KEY));

        _selector = new ProxyStrategyConfigurationModifier(container, _config);

        return container;
    }

    /**
     * Field initializers run before the constructor body, so _config is already set when
     * createContents runs, even though it is declared below it.
     */
    private final ProxyStrategyConfiguration  _config = DefaultProxyStrategyConfiguration.getInstance();
    private ProxyStrategyConfigurationModifier _selector;
    
    @Override
    protected void performDefaults() {
        // The shared configuration is reset at once, not on OK; refreshSelection then pulls the
        // reset values back into the widgets.
        _config.resetDefault();
        _selector.refreshSelection();
    }

    @Override
    public boolean performOk() {
        // super.performOk is reached only if the save succeeded; returning false keeps the
        // preference dialog open after a failed save.
        if (_selector.saveStrategy() && super.performOk()) {
            return true;
        }
        return false;
    }
}
