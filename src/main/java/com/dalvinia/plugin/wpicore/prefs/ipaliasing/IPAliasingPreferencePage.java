/*
 * Shows IP aliasing settings for the local engine on a preference page. The page starts invalid
 * and becomes valid only once the interface list has loaded asynchronously; if loading fails, it
 * shows an error message. Restore Defaults and OK are passed to the embedded `IPAliasingControl`.
 */
package com.dalvinia.plugin.wpicore.prefs.ipaliasing;

import com.webperfcenter.trainer.controller.engines.EngineAccessor;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class IPAliasingPreferencePage
    extends PreferencePage
    implements IWorkbenchPreferencePage
{
    public IPAliasingPreferencePage() {
        super( TextFactory.getText( "IPAliasingPreferencePage.title" ),
              WPImageCache.getInstance().getImageDescriptor( "logo16.png" ) );
    }

    @Override
    public void init( IWorkbench workbench ) {
        // nothing required here
    }

    @Override
    protected Control createContents( Composite parent ) {
        // Keeps the page invalid, so it cannot be accepted before the interface list has loaded.
        setValid( false );

        _aliasing_control = new IPAliasingControl( EngineAccessor.LOCAL_ENGINE_ACCESSOR );

        parent = new Composite( parent, SWT.NULL );
        parent.setLayout( new BorderLayout() );

        Label msg = new Label( parent, SWT.LEFT|SWT.WRAP );
        msg.setText( TextFactory.getText( "IPAliasingPreferencePage.message" ) );
        msg.setLayoutData( BorderLayout.NORTH );

        Control ipctrl = _aliasing_control.createControl( parent );
        ipctrl.setLayoutData( BorderLayout.CENTER );

        // Loading waits until the contents exist. Success validates the page; failure leaves it
        // invalid and shows an error message.
        parent.getDisplay().asyncExec( new Runnable() {
            @Override
            public void run() {
                if ( _aliasing_control.populateList() ) {
                    setValid( true );
                } else {
                    setErrorMessage( TextFactory.getText( "IPAliasingPreferencePage.load_error" ) );
                }
            }
        } );

        return parent;
    }

    @Override
    protected void performDefaults() {
        // Only resets the widgets; the engine is updated when OK calls `apply`.
        _aliasing_control.restoreDefaults();
    }

    @Override
    public boolean performOk() {
        // A false result from a failed send keeps the preference dialog open.
        return _aliasing_control.apply();
    }

    IPAliasingControl _aliasing_control;
}
