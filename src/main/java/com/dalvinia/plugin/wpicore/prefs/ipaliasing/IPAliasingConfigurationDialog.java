/*
 * Wraps an `IPAliasingControl` in a titled dialog for one engine configuration. The control is
 * built and then filled asynchronously, and the dialog closes itself if loading fails. OK sends
 * the selection to the engine and closes the dialog only if that succeeds.
 */
package com.dalvinia.plugin.wpicore.prefs.ipaliasing;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class IPAliasingConfigurationDialog
    extends WpiTitleAreaDialog
{
    public IPAliasingConfigurationDialog( Shell parentShell, EngineConfiguration config ) {
        super( parentShell );
        _aliasing_control = new IPAliasingControl( config.getMonitor() );
        _config = config;
    }

    @Override
    protected Control createDialogAreaControl( Composite parent ) {
        final Control result = _aliasing_control.createControl( parent );

        // Deferring `populateList` lets the dialog area be created and shown before the engine is
        // contacted. `populateList` reports its own errors, so on failure the dialog only needs to
        // close.
        parent.getDisplay().asyncExec( new Runnable() {
            @Override
            public void run() {
                if ( !_aliasing_control.populateList() ) {
                    close();
                }
            }
        } );

        return result;
    }

    @Override
    protected void okPressed() {
        // If `apply` fails, it has already shown an error, and the dialog stays open so the user
        // can retry or cancel.
        if ( _aliasing_control.apply() ) {
            super.okPressed();
        }
    }

    @Override
    protected String getDefaultFormTitle() {
        // The title is the localized text filled with the engine's name.
        return TextFactory.getText(
            "IPAliasingConfigurationDialog.title", new Object[] { _config.getEngineName() } );
    }

    final IPAliasingControl _aliasing_control;
    final EngineConfiguration _config;
}
