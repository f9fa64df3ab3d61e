/*
 * Radio-button viewer for adding an engine on a remote host by address and port. On OK,
 * beginEngineConnection checks entitlement and privileges, validates the fields, locks the dialog
 * and connects on the engine task queue, posting progress back to the shell's UI thread. The
 * configuration it obtains is kept in _attempted_engine, which both threads share. After a
 * validation warning, a second OK accepts that configuration as it is, while editing either field
 * discards it. Error messages clear on the next edit of the offending field.
 */
package com.dalvinia.plugin.wpicore.view.engines.add;

import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineValidationException;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.plugin.wpicore.view.engines.EnginesView;
import com.dalvinia.privilege.PrivilegeCheckResult;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Allows a user to select whether they would like to connect to an engine that is
 * on a remote machine.
 */
public class RemoteEngineSelection extends AddEngineSelection {

    final TextBlock _hostname;
    final TextBlock _port;
    /**
     * Four-column grid holding both fields; it is also this viewer's bottom control for stacking
     * the next viewer.
     */
    private final Composite _engine_parameter_control;
    /**
     * Volatile because the engine task thread writes it and the UI thread reads and clears it.
     * Non-null means a configuration was obtained for the current host and port and has not been
     * discarded.
     */
    volatile RemoteEngineConfiguration _attempted_engine;

    public static AddEngineTypeFactory factory() {
        return new AddEngineTypeFactory() {
            @Override
            public AddEngineSelection createSelectionViewer(Composite parent) {
                return new RemoteEngineSelection(parent, TextFactory.getText("AddEngine.add_remote"));
            }
        };
    }

    RemoteEngineSelection(Composite parent, String label) {
        super(parent, label, "com.dalvinia.analyzer.help.remote_load_engine");
        _engine_parameter_control = new Composite(parent, SWT.NONE);
        // Each TextBlock takes a label cell and a text cell, so host and port share one row; only
        // the host text grabs extra width.
        _engine_parameter_control.setLayout(new GridLayout(4, false));
        _hostname = new TextBlock(_engine_parameter_control, TextFactory.getText("Address"),
            CharacterVerifier.HOST_NAME_VERIFIER);
        _hostname.setLayoutData(true, 2);
        _port = new TextBlock(_engine_parameter_control, TextFactory.getText("Port"),
            CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _port.setLayoutData(false, 2);
        // Five characters are enough for the largest port, 65535; 1099 is the initial value.
        _port._content.setTextLimit(5);
        _port._content.setText("1099");
        FormData fd = new FormData();
        // Uses the superclass bottom control, the radio button, because this class overrides
        // getBottomControl to return the panel being laid out.
        fd.top = new FormAttachment(super.getBottomControl());
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        _engine_parameter_control.setLayoutData(fd);
    }

    @Override
    public void addStateChangedListener(Listener listener) {
        // State changes are Modify events on either text field.
        _hostname.addListener(listener);
        _port.addListener(listener);
    }

    @Override
    public void removeStateChangedListener(Listener listener) {
        _hostname.removeListener(listener);
        _port.removeListener(listener);
    }

    @Override
    protected void updateSelectedState() {
        // The fields are editable only while this radio is chosen.
        boolean selected = isSelected();
        _hostname.setEnabled(selected);
        _port.setEnabled(selected);
    }

    @Override
    protected Control getBottomControl() {
        return _engine_parameter_control;
    }

    void acceptSelectedEngine(AddEngineDialog2 dialog) {
        // Hands over a single configuration, which becomes a one-element results array and closes
        // the dialog.
        dialog.engineAdditionCompleted(_attempted_engine);
    }

    void attachConfigurationClearer(final AddEngineDialog2 dialog) {
        // One-shot listener fired by the first edit after a validation warning. It drops the stale
        // configuration and removes it from the manager on the engine task queue. It then restores
        // the default message and detaches from both fields, so later edits do nothing.
        Listener listener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                final RemoteEngineConfiguration stale = _attempted_engine;
                _attempted_engine = null;
                if (stale != null) {
                    EngineConfigurationManager.INSTANCE.submitEngineTask(new Runnable() {
                        @Override
                        public void run() {
                            EngineConfigurationManager.INSTANCE.removeConfiguration(stale);
                        }
                    });
                }
                dialog.restoreDefaultMessage();
                _hostname.removeListener(this);
                _port.removeListener(this);
            }
        };
        _hostname.addListener(listener);
        _port.addListener(listener);
    }

    @Override
    protected void beginEngineConnection(final AddEngineDialog2 dialog) {
        // Without remote engine privileges, only the feature gate dialog is shown and the dialog
        // stays open and unchanged.
        EntitlementGate.ensureEntitlementConfirmed(dialog.getShell());
        PrivilegeCheckResult privilegeResult = PrivilegeManager.getInstance()
                .checkRemoteEnginePrivileges();
        if (!privilegeResult.isAllowed()) {
            FeatureGateDialog.open(dialog.getShell(), FeatureGate.CLOUD_LOAD_GENERATION);
            return;
        }

        // Second OK after a validation warning: the warning text names the OK button, and pressing
        // it accepts the configuration that failed validation without reconnecting.
        if (_attempted_engine != null) {
            acceptSelectedEngine(dialog);
            return;
        }
        final int port;
        try {
            // NumberFormatException is an IllegalArgumentException, so an empty or non-numeric
            // port, for example, lands in the same catch as a value like 70000 that fits the
            // five-character limit but fails the 0 to 65535 check.
            port = Integer.parseInt(_port.getValue());
            if (!Utils.checkBoundries(0, port, 65535)) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException iae) {
            dialog.setErrorMessage(TextFactory.getText("AddEngine.port_invalid"));
            // The error is cleared at the next edit of the port field.
            _port.addListener(new ErrorMessageResetListener(dialog));
            return;
        }
        final String hostname = _hostname.getValue();
        // getValue trims, so a host of only spaces counts as empty.
        if (hostname.length() == 0) {
            dialog.setErrorMessage(TextFactory.getText("AddEngine.no_host"));
            _hostname.addListener(new ErrorMessageResetListener(dialog));
            return;
        }
        final HostPort hostport;
        try {
            // HostPort may reject the name and port pair; its message is shown as the user-facing
            // error.
            hostport = new HostPort(hostname, port);
        } catch (IllegalArgumentException iae) {
            dialog.setErrorMessage(ExceptionUtils.getMessageForUser(iae));
            return;
        }
        // remove the error message
        dialog.setErrorMessage(null);
        // disable the inputs from user interaction
        dialog.setModifiable(false);
        // show informational message - contacting host:port
        dialog.setMessage(TextFactory.getText("AddEngine.connecting"), IMessageProvider.INFORMATION);
        // Later UI updates are posted against the shell widget, since the worker cannot touch
        // widgets directly.
        final Widget dialog_widget = dialog.getShell();
        // The connection and validation run on the engine task queue, off the UI thread, while the
        // dialog stays locked.
        EngineConfigurationManager.INSTANCE.submitEngineTask(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                RemoteEngineConfiguration config = null;
                try {
                    config = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(hostport);
                    // Stored before enable() so a validation failure keeps it for a second OK or
                    // for the clearer to discard.
                    _attempted_engine = config;
                    AsyncUpdater.asyncIfNotDisposed(dialog_widget, new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(TextFactory.getText("AddEngine.verifying"),
                                IMessageProvider.INFORMATION);
                        }
                    });
                    // A validation failure here goes to the warning branch and keeps the
                    // configuration; any other throwable goes to the error branch and removes it.
                    config.enable();
                    AsyncUpdater.asyncIfNotDisposed(dialog_widget, new Runnable() {

                        @Override
                        public void run() {
                            acceptSelectedEngine(dialog);
                        }

                    });
                } catch (final EngineValidationException eve) {
                    AsyncUpdater.asyncIfNotDisposed(dialog_widget, new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(TextFactory.getText("AddEngine.validation_failure", //$NON-NLS-1$
                                    new Object[] {eve.getMessage(), IDialogConstants.OK_LABEL}), IMessageProvider.WARNING);
                            // Unlocks the dialog and arranges for any edit to discard the kept
                            // configuration.
                            dialog.setModifiable(true);
                            attachConfigurationClearer(dialog);
                        }
                    });
                } catch (final Throwable t) {
                    Debug.log.out("RemoteEngineSelection.beginEngineConnection()$run()", t);
                    final DetailedError err = EnginesView.connectionError(t, hostport.getHostName().getDisplayName());
                    // Config is still null when getRemoteEngineConfiguration itself threw, so
                    // there is nothing to remove.
                    if (config != null) {
                        EngineConfigurationManager.INSTANCE.removeConfiguration(config);
                        _attempted_engine = null;
                    }
                    AsyncUpdater.asyncIfNotDisposed(dialog_widget, new Runnable() {
                        @Override
                        public void run() {
                            // Shows the long description, followed on a new line by the detailed
                            // one when present.
                            String description = err.getLongDescription();
                            if (err.getDetailedDescription() != null) {
                                description += '\n' + err.getDetailedDescription();
                            }
                            dialog.setErrorMessage(description);
                            dialog.setModifiable(true);
                        }
                    });
                }
            }

        });
    }

    /**
     * Clears the dialog's error on the first Modify event, then unregisters itself from the widget
     * that sent it.
     */
    private static class ErrorMessageResetListener implements Listener {

        private final AddEngineDialog2 _dialog;

        ErrorMessageResetListener(AddEngineDialog2 dialog) {
            _dialog = dialog;
        }

        @Override
        public void handleEvent(Event event) {
            _dialog.setErrorMessage(null);
            event.widget.removeListener(event.type, this);
        }

    }

    /**
     * A label plus a single-line text field whose input passes through the given verifier.
     */
    private static class TextBlock {

        private final Label _lbl;
        final Text _content;

        public TextBlock(Composite parent, String label, VerifyListener verifier) {
            _lbl = new Label(parent, SWT.NONE);
            _lbl.setText(label);
            _content = new Text(parent, SWT.SINGLE | SWT.BORDER);
            _content.addVerifyListener(verifier);
        }

        public void setLayoutData(boolean grabfill, int columns) {
            GridData gd1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
            gd1.horizontalIndent = 5;
            _lbl.setLayoutData(gd1);
            // The text spans columns - 1 cells; with columns set to 2 each block fills two of the
            // four grid columns.
            GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, grabfill, false, columns - 1, 1);
            _content.setLayoutData(gd2);
        }

        public String getValue() {
            // Leading and trailing whitespace is ignored by both port parsing and the empty-host
            // check.
            return _content.getText().trim();
        }

        public void setEnabled(boolean enabled) {
            _lbl.setEnabled(enabled);
            _content.setEnabled(enabled);
        }

        public void addListener(Listener listener) {
            // Modify fires on every text change; listeners added after construction do not see the
            // initial port value.
            _content.addListener(SWT.Modify, listener);
        }

        public void removeListener(Listener listener) {
            _content.removeListener(SWT.Modify, listener);
        }

    }
}
