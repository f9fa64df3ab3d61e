/*
 * Wizard page that takes its content from the owning SupportWizard's _success and _email fields
 * each time it becomes visible, so the wizard must have set them before this page is shown.
 * createControl builds a wrapping message label and attaches the wizard's help context. setVisible
 * chooses the success or failure texts and lays the page out again before it appears.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * Last page of the support wizard: tells whether the request was sent and where the answer goes.
 * It leads nowhere and back to nothing, so a sent request is not sent again by going back.
 */
public class SupportFinishedPage extends WizardPage {
    public static final String NAME = "supportFinishedPage"; //$NON-NLS-1$

    public SupportFinishedPage() {
        super(NAME);
        setTitle(TextFactory.getText("SupportFinishedPage.title"));
    }

    public void createControl(Composite parent) {
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout());
        // The cast means this page works only inside a SupportWizard; any other wizard causes a
        // ClassCastException.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(body, ((SupportWizard)getWizard()).getHelpContext());
        _message = new Label(body, SWT.WRAP);
        _message.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        setControl(body);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            SupportWizard wiz = (SupportWizard)getWizard();
            if (wiz._success) {
                setDescription(TextFactory.getText("SupportFinishedPage.success"));
                // The address the request was sent from is put into the success text, so the user
                // sees where the answer will go.
                _message.setText(TextFactory.getText("SupportFinishedPage.success_message", wiz._email));
            } else {
                setDescription(TextFactory.getText("SupportFinishedPage.failure"));
                _message.setText(TextFactory.getText("SupportFinishedPage.failure_message"));
            }
            // The new text may need a different number of wrapped lines, so the parent is laid out
            // again to resize the label.
            _message.getParent().layout();
        }
        // The texts are set before the page is made visible, so it never shows stale or empty
        // wording.
        super.setVisible(visible);
    }

    /**
     * The wizard can finish only while this page is shown.
     */
    @Override
    public boolean isCurrentPage() {
        return super.isCurrentPage();
    }

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }

    private Label _message;
}
