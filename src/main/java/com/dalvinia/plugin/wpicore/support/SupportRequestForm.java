/*
 * Email page of the support wizard. It shares state with SupportWizard through the wizard's _email
 * field and its settings. createControl fills the field from wiz._email, every edit revalidates
 * through modifyText, and leaving the page stores the trimmed text back. The validation result
 * drives both the error message and whether the page is complete. getNextPage hands out the
 * wizard's _newPage only while the page is complete.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ValidatedText;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * First page of the support wizard: the email address the answer goes to. The page is complete
 * when the address has a name and a domain around its '@'; the address is kept in the wizard and
 * its settings when the page is left.
 */
public class SupportRequestForm extends WizardPage implements ModifyListener {
    public static final String NAME = "supportRequestForm"; //$NON-NLS-1$

    public SupportRequestForm() {
        super(NAME);
        setTitle(TextFactory.getText("SupportRequestForm.title"));
        setDescription(TextFactory.getText("SupportRequestForm.description"));
        // The page counts as incomplete until createControl has run its first validation.
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        SupportWizard wiz = (SupportWizard)getWizard();
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(2, false));
        PlatformUI.getWorkbench().getHelpSystem().setHelp(body, wiz.getHelpContext());
        setControl(body);

        Label intro = new Label(body, SWT.WRAP);
        intro.setText(TextFactory.getText("SupportRequestForm.intro"));
        intro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label email_label = new Label(body, SWT.NONE);
        email_label.setText(TextFactory.getText("SupportRequestForm.email"));
        _email = new ValidatedText(body, SWT.BORDER);
        _email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The field is prefilled from the wizard, so an address saved earlier can be reused.
        _email.setText(wiz._email);
        _email.addModifyListener(this);
        // Validating right after the prefill lets a stored valid address complete the page without
        // any typing.
        validateFields();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            validateFields();
            // Validation runs again on each showing, so returning to this page restores the right
            // error state.
            _email.forceFocus();
        } else {
            // The address is saved whenever the page is hidden, including on the way forward, so
            // the later pages read the trimmed value.
            saveFields();
        }
    }

    private void saveFields() {
        SupportWizard wiz = (SupportWizard)getWizard();
        wiz._email = _email.getText().trim();
        // The address is also written to the wizard's settings under EMAIL_NAME, next to the
        // in-memory copy.
        wiz.getSettings().put(SupportWizard.EMAIL_NAME, wiz._email);
    }

    @Override
    public IWizardPage getNextPage() {
        // Next stays disabled until the address is valid.
        if (!isPageComplete())
            return null;
        return ((SupportWizard)getWizard())._newPage;
    }

    public void modifyText(ModifyEvent e) {
        validateFields();
    }

    private void validateFields() {
        if (isValidEmail(_email.getText())) {
            setErrorMessage(null);
            setPageComplete(true);
        } else {
            setErrorMessage(TextFactory.getText("SupportRequestForm.invalid_email"));
            setPageComplete(false);
        }
    }

    /**
     * An address needs a name and a domain with a dot around one '@', and no blanks.
     */
    static boolean isValidEmail(String text) {
        if (text == null)
            return false;
        String address = text.trim();
        int at = address.indexOf('@');
        // The address is trimmed first, so outer blanks are allowed and only inner whitespace is
        // rejected. The '@' must not be first and must be the only one: "@b.c" and "a@@b.c" both
        // fail.
        if (at <= 0 || at != address.lastIndexOf('@') || address.matches(".*\\s.*"))
            return false;
        String domain = address.substring(at + 1);
        int dot = domain.lastIndexOf('.');
        return dot > 0 && dot < domain.length() - 1;
    }

    private ValidatedText _email;
}
