/*
 * Lets the user choose whether a playback engine uses the interfaces the operating system picks or
 * a manually checked subset. `createControl` builds two radio buttons and a checklist.
 * `populateList` then downloads the engine's detected-interface file and its current configuration
 * file under a busy cursor and sets the check and radio states from them. `apply` writes the
 * chosen interfaces into the downloaded configuration file and sends it back. `apply` and the
 * dispose listener both rely on the `_configured_interfaces` file left by a successful
 * `populateList`, so the calls must happen in that order.
 */
package com.dalvinia.plugin.wpicore.prefs.ipaliasing;

import com.webperfcenter.trainer.controller.engines.EngineAccessor;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.trainer.server.iPlaybackEngine;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.net.NetworkAddressFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class IPAliasingControl {

    public IPAliasingControl( EngineAccessor accessor )
    {
        _engine_accessor = accessor;
        // The check runs after the assignment; a null accessor fails the assertion here rather
        // than later on use.
        Assert.isNotNull( _engine_accessor );
    }

    public Control createControl( Composite parent ) {
        parent = new Composite( parent, SWT.NULL );
        parent.setLayout( new GridLayout() );

        // Both radio buttons share one parent, so SWT keeps them mutually exclusive.
        _os_choice = createRadioButton( parent, "os_choice" );

        _manual_choice = createRadioButton( parent, "manual_choice" );

        createList( parent );

        createSelectAllButton( parent );

        return parent;
    }

    private Shell getShell() {
        // Borrows the shell from a widget, so it is only usable after `createControl`.
        return _os_choice.getShell();
    }

    private void createList(
        Composite parent )
    {
        _selected_interfaces = CheckboxTableViewer.newCheckList(
            parent, SWT.BORDER );

        _selected_interfaces.setContentProvider( new ArrayContentProvider() );

        _selected_interfaces.setLabelProvider( new LabelProvider() );

        GridData layout_data = new GridData( GridData.FILL_BOTH );
        layout_data.horizontalIndent = LIST_INDENT;
        _selected_interfaces.getControl().setLayoutData( layout_data );

        // Manual mode stays enabled while at least one interface is checked. Unchecking the last
        // one switches the selection to the OS choice and disables the manual button.
        _selected_interfaces.addCheckStateListener( new ICheckStateListener() {
            @Override
            public void checkStateChanged( CheckStateChangedEvent evt )
            {
                updateButtonStates(
                    evt.getChecked() ||
                    _selected_interfaces.getCheckedElements().length > 0 );
            }
        } );

    }

    private void createSelectAllButton( Composite parent )
    {
        Button select_all = new Button( parent, SWT.PUSH );
        select_all.setText(
            TextFactory.getText( "IPAliasingControl.select_all" ) );
        GridData data = new GridData( SWT.BEGINNING, SWT.FILL, false, false );
        data.horizontalIndent = LIST_INDENT;
        select_all.setLayoutData( data );
        select_all.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                // Only the check marks change here; the radio buttons are left as they are.
                _selected_interfaces.setAllChecked( true );
            }
        } );
    }

    private static Button createRadioButton(
        Composite parent,
        String key )
    {
        Button button = new Button( parent, SWT.RADIO );
        button.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
        button.setText( TextFactory.getText(
              new StringBuilder( "IPAliasingControl." ).append( key ).toString() ) );
        return button;
    }

    /**
     * Manual is selected and enabled exactly when `allowmanual` is true; otherwise the OS choice
     * is selected and manual is disabled.
     */
    void updateButtonStates( boolean allowmanual ) {
        _os_choice.setSelection( !allowmanual );
        _manual_choice.setSelection( allowmanual );
        _manual_choice.setEnabled( allowmanual );
    }

    public boolean populateList() {
        // The anonymous runnable can only hand back results through final holders, and it may run
        // off the UI thread, so the sets are published through AtomicReference.
        final AtomicReference<Set<String>> available_ref = new AtomicReference<Set<String>>();
        final AtomicReference<Set<String>> configured_ref = new AtomicReference<Set<String>>();

        boolean success = executeIoCommand( new IRunnableWithProgress() {
            @Override
            public void run(
                IProgressMonitor monitor )
                    throws InvocationTargetException, InterruptedException
            {
                try {
                    // Four units of progress: two for each downloaded file.
                    monitor.beginTask( TextFactory.getText( "IPAliasingControl.load_configuration" ), 4 );

                    iPlaybackEngine engine = _engine_accessor.getEngine();

                    // wrap this in a try/finally so we can clean up the temporary files if we have to
                    // although if something goes wrong we have to delete it anyway...
                    EngineMonitor.validateForCommand( engine );
                    SerializableFile available_interfaces =
                        engine.downloadFile( NetworkAddressFactory.INTERFACE_DETECTION_FILE );
                    try {
                        monitor.worked( 1 );
                        available_ref.set(
                            NetworkAddressFactory.readConfiguration( available_interfaces.getFile() ) );
                    } finally {
                        // The detected-interface download is only needed for this read, so its
                        // temporary files are removed whether or not reading succeeds.
                        available_interfaces.cleanupTemporaryFiles();
                    }
                    monitor.worked( 1 );
                    // Cancellation is checked only between the two downloads.
                    if ( monitor.isCanceled() ) {
                        throw new InterruptedException();
                    }

                    // Kept after a successful read so that `apply` can rewrite and resend it and
                    // the dispose listener can clean it up. If reading fails, it is cleaned up and
                    // cleared instead.
                    _configured_interfaces =
                        engine.downloadFile( NetworkAddressFactory.INTERFACE_CONFIGURATION_FILE );
                    try {
                        monitor.worked( 1 );
                        File f = _configured_interfaces.getFile();
                        // If the engine has no configuration file, `configured_ref` stays null,
                        // which the caller treats as no manual selection.
                        if ( f.exists() ) {
                            configured_ref.set(
                                NetworkAddressFactory.readConfiguration( f ) );
                        }
                    } catch ( Exception e ) {
                        _configured_interfaces.cleanupTemporaryFiles();
                        _configured_interfaces = null;
                        throw e;
                    }

                    monitor.done();
                } catch ( Exception e ) {
                	// Every exception raised above, including the InterruptedException thrown on
                	// cancellation, leaves as an InvocationTargetException.
                	throw new InvocationTargetException( e );
                }
            }
        } );

        if ( success ) {
            Set<String> available = available_ref.get();
            _selected_interfaces.setInput( available );

            Set<String> configured = configured_ref.get();

            if ( configured != null ) {
                // Narrows the available set to the interfaces that are also configured. For
                // example, available {a, b, c} and configured {b, d} leave only b checked, with
                // manual mode selected.
                available.retainAll( configured );
                _selected_interfaces.setCheckedElements( available.toArray() );
                updateButtonStates( !available.isEmpty() );
            } else {
                // With no saved configuration, every interface is checked and the OS choice is
                // selected. Manual mode is enabled only if the engine reported at least one
                // interface.
                _selected_interfaces.setAllChecked( true );
                _os_choice.setSelection( true );
                _manual_choice.setSelection( false );
                _manual_choice.setEnabled( !available.isEmpty() );
            }

            // Deletes the downloaded configuration file's temporary copy when the list widget goes
            // away. The listener is registered only after a successful load.
            _selected_interfaces.getControl().addDisposeListener( new DisposeListener() {
                @Override
                public void widgetDisposed( DisposeEvent evt ) {
                    _configured_interfaces.cleanupTemporaryFiles();
                }
            } );
        }
        return success;
    }

    /**
     * Returns null when the OS choice is selected; otherwise returns a list of the checked
     * interface names.
     */
    Collection<String> getSelectedInterfaces()
    {
        Collection<String> configured = null;
        if ( _manual_choice.getSelection() ) {

            Object[] checked = _selected_interfaces.getCheckedElements();
            configured = new ArrayList<String>( checked.length );
            for ( Object o : checked ) {
                configured.add( (String) o );
            }
        }
        return configured;
    }

    /**
     * Puts the widgets back into the same state as when no configuration exists, using the current
     * input's element count to decide whether manual mode can be enabled. Nothing is sent to the
     * engine here.
     */
    public void restoreDefaults() {
        _selected_interfaces.setAllChecked( true );
        _os_choice.setSelection( true );
        _manual_choice.setEnabled(
            ( (IStructuredContentProvider) _selected_interfaces.getContentProvider() )
                .getElements( _selected_interfaces.getInput() ).length > 0 );
        _manual_choice.setSelection( false );
    }

    public boolean apply() {
        return executeIoCommand(
            new IRunnableWithProgress() {
                // The selection is read when the runnable is created on the UI thread, because
                // `busyCursorWhile` runs `run` on a non-UI thread, where the widgets cannot be
                // read.
                final Collection<String> _configured = getSelectedInterfaces();
                @Override
                public void run(
                    IProgressMonitor monitor )
                        throws InvocationTargetException, InterruptedException
                {
                    monitor.beginTask(
                        TextFactory.getText( "IPAliasingControl.send_configuration" ), 2 );
                    try {
                        iPlaybackEngine engine = _engine_accessor.getEngine();
                        EngineMonitor.validateForCommand(engine);
                        // Overwrites the configuration file downloaded by `populateList` before
                        // sending it, so `populateList` must have succeeded first.
                        NetworkAddressFactory.saveConfiguration( _configured, _configured_interfaces.getFile() );
                        monitor.worked( 1 );
                        engine.sendFile( _configured_interfaces );
                        // if we're dealing with a local engine, force an update to addressing interfaces
                        if ( engine.getClass() == LocalPlaybackEngine.class ) {
                            NetworkAddressFactory.loadConfigurationFile();
                        }
                        monitor.worked( 1 );

                    } catch ( Exception ie ) {
                        throw new InvocationTargetException( ie );
                    }
                    monitor.done();
                }
        } );
    }

    /**
     * Runs the runnable under a busy cursor and returns true only if it finished without
     * exception. Cancellation shows a "canceled" error. Any other failure is logged and shown with
     * its cause. Callers therefore only need the boolean result.
     */
    private boolean executeIoCommand( IRunnableWithProgress runner )
    {
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile( runner );
            return true;

        } catch ( InterruptedException ie ) {
            ErrorDialog.openError(
                getShell(), null, null,
                new Status(
                    IStatus.ERROR, "com.dalvinia.wpicore", 0,
                    TextFactory.getText( "IPAliasingControl.canceled" ), null ) );
            return false;

        } catch ( InvocationTargetException ite ) {
            Debug.log.out( "IPAliasingControl.executeIoCommand()", ite );
            ErrorDialog.openError(
                getShell(), null, null,
                new Status(
                    IStatus.ERROR, "com.dalvinia.wpicore", 0,
                    TextFactory.getText( "IPAliasingControl.failure" ), ite.getCause() ) );
            return false;
        }
    }

    Button _os_choice;
    Button _manual_choice;
    CheckboxTableViewer _selected_interfaces;

    /**
     * Indent in pixels for the list and the Select All button.
     */
    private static final int LIST_INDENT = 20;

    /**
     * Written from the runnable inside `busyCursorWhile` and read later on the UI thread, hence
     * volatile.
     */
    volatile SerializableFile _configured_interfaces;
    final EngineAccessor _engine_accessor;
}
