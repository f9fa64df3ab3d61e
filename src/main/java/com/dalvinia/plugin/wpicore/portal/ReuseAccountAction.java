/*
 * Lets the user sign in with an existing portal account from inside the account action dialog.
 * createControl builds email and password fields, optionally prefilled from a given identity, plus
 * a smaller help text linking to the portal site, and isValid allows OK only when both fields hold
 * text. okPressed asks the dialog to run a portal login. If the portal accepts, the credentials
 * are stored, marked validated and saved; otherwise a rejection message is shown.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.swt.FormHyperlinkFollower;
import com.dalvinia.swt.ResourceDisposer;
import com.dalvinia.swt.SwtUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormText;

class ReuseAccountAction extends AccountActionDialog.Action {
    public ReuseAccountAction() {
        // No identity to prefill, so both fields start empty.
        this(null);
    }

    public ReuseAccountAction(FixedIdentity id) {
        super(TextFactory.getText("AccountActionDialog.reuse.title"));

        _initial_identity = id;
    }

    @Override
    protected Control createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        _address = createTextBlock(container, "Email_Address",
                SWT.BORDER | SWT.SINGLE);
        _password = createTextBlock(container, "Password:", SWT.BORDER
                | SWT.SINGLE | SWT.PASSWORD);

        // Through initField, a null username or password in the given identity leaves that field
        // as created.
        if (_initial_identity != null) {
            initField(_address, _initial_identity.getUsername());
            initField(_password, _initial_identity.getPassword());
        }

        FormText helpmsg = new FormText(container, SWT.NONE);
        String portalurl = "http://"
                + SystemProperties.getInstance().getPortalWebsiteHost() + "/";
        String help = TextFactory.getText(
                "AccountActionDialog.reuse.helpmessage", new Object[]{portalurl});
        helpmsg.setText(help, false, true);
        helpmsg.addHyperlinkListener(FormHyperlinkFollower.INSTANCE);
        helpmsg.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        // Derives a font one step below helpmsg's current one. Fonts are OS resources in SWT, so
        // it is handed to ResourceDisposer to be released together with the widget.
        Font smaller = SwtUtils.getLargerFont(helpmsg.getFont(), -1, parent.getDisplay());
        helpmsg.setFont(smaller);
        ResourceDisposer.disposeWithWidget(smaller, helpmsg);

        return container;
    }

    static private void initField(Text widget, String value) {
        if (value != null)
            widget.setText(value);
    }

    @Override
    protected boolean okPressed(AccountActionDialog dialog) {
        // The identity is built from the field text at OK time, with the two trailing arguments
        // null; it is final so the anonymous operation can capture it.
        final FixedIdentity id = new FixedIdentity(_address.getText(),
                _password.getText(), null, null);
        Boolean result = dialog
                .runPortalOperation(new PortalOperation<Boolean>() {
                    public Boolean runPortalOperation(PortalServiceDatabase client)
                            throws Exception {
                        return client.login(id.getUsername(), id.getPassword());
                    }
                });
        // Null means the dialog produced no login answer; okPressed then returns false without
        // setting a rejection message here.
        if (result == null)
            return false;

        boolean accept = result.booleanValue();
        if (accept) {
            SystemProperties sysprops = SystemProperties.getInstance();
            sysprops.setPortalCredentials(id);
            // User just entered credentials in the "reuse account" modal.
            sysprops.markCredentialsValidated();
            // A failed save only logs: the credentials are already set and marked validated in
            // memory, and OK still succeeds.
            try {
                sysprops.save();
            } catch (Exception ex) {
                Debug.log.out(
                        "ReuseAccountAction.okPressed - failed to save portal credentials",
                        ex);
            }
        } else {
            dialog.setErrorMessage(TextFactory
                    .getText("AccountActionDialog.reuse.rejected"));
        }
        return accept;
    }

    @Override
    protected boolean isValid() {
        // Only emptiness is checked; the address format and the password are left for the portal
        // to judge.
        if (_address.getCharCount() > 0 && _password.getCharCount() > 0)
            return true;
        else
            return false;
    }

    private Text _address;
    private Text _password;
    private final FixedIdentity _initial_identity;
}
